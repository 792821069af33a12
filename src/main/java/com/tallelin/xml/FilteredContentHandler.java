/*
 * Forwards each SAX callback unchanged, in the order received, to the handler given at
 * construction. This lets handlers be chained: a subclass overrides only the events it rewrites
 * and calls super to pass the rest on. Exceptions thrown by the next handler reach the caller
 * untouched.
 */
package com.tallelin.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * ContentHandler that passes every event on to the next handler; subclasses override the events
 * they change.
 */
public class FilteredContentHandler implements ContentHandler {

    /**
     * The constructor does not check this, so a null handler fails on the first event forwarded.
     */
    private final ContentHandler next;

    public FilteredContentHandler(ContentHandler next) {
	this.next = next;
    }

    /**
     * The locator is passed on so that downstream handlers can still report positions.
     */
    public void setDocumentLocator(Locator locator) {
	next.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
	next.startDocument();
    }

    public void endDocument() throws SAXException {
	next.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
	next.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
	next.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	next.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
	next.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
	next.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	next.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
	next.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
	next.skippedEntity(name);
    }
}
