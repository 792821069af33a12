/*
 * Provides the bookkeeping part of a SAX XMLReader: four handler slots plus feature and property
 * maps, each kept exactly as set, so a subclass only has to implement parsing and read back the
 * values it needs. No name is checked. Every feature or property is accepted and stored, and none
 * raises SAXNotRecognizedException.
 */
package com.tallelin.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.XMLReader;

/**
 * Base for SAX readers: keeps the features, properties and handlers as they are set and leaves
 * parsing to subclasses.
 */
public abstract class AbstractXMLReader implements XMLReader {

    protected ContentHandler contentHandler;
    protected DTDHandler dtdHandler;
    protected EntityResolver entityResolver;
    protected ErrorHandler errorHandler;

    /**
     * A feature that was never set reads as false through getFeature.
     */
    protected final Map<String, Boolean> featureMap = new HashMap<String, Boolean>();
    /**
     * A property that was never set reads as null.
     */
    protected final Map<String, Object> propertyMap = new HashMap<String, Object>();

    public boolean getFeature(String name) {
	// Boolean.TRUE.equals turns a missing entry into false instead of failing on unboxing a null.
	return Boolean.TRUE.equals(featureMap.get(name));
    }

    public void setFeature(String name, boolean value) {
	featureMap.put(name, Boolean.valueOf(value));
    }

    public Object getProperty(String name) {
	return propertyMap.get(name);
    }

    public void setProperty(String name, Object value) {
	propertyMap.put(name, value);
    }

    public ContentHandler getContentHandler() {
	return contentHandler;
    }

    public void setContentHandler(ContentHandler handler) {
	contentHandler = handler;
    }

    public DTDHandler getDTDHandler() {
	return dtdHandler;
    }

    public void setDTDHandler(DTDHandler handler) {
	dtdHandler = handler;
    }

    public EntityResolver getEntityResolver() {
	return entityResolver;
    }

    public void setEntityResolver(EntityResolver resolver) {
	entityResolver = resolver;
    }

    public ErrorHandler getErrorHandler() {
	return errorHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
	errorHandler = handler;
    }
}
