/*
 * Adapts the CyberNeko HTML parser to the SAX XMLReader contract. Each parse(InputSource) call
 * builds a fresh HTMLConfiguration from the feature and property maps held by the base class,
 * skipping the listed entries. It then forces a few settings and routes parser events through an
 * XMLDocumentAdapter to the registered ContentHandler. A ContentHandler must be set before
 * parsing, and parsing by system id alone is refused.
 */
package com.tallelin.html;

import com.tallelin.xml.AbstractXMLReader;
import com.tallelin.xml.xni.XMLDocumentAdapter;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.cyberneko.html.HTMLConfiguration;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NekoHtmlReader extends AbstractXMLReader {

    /**
     * Names listed here are never copied into the HTMLConfiguration, so a caller's value for them
     * is silently dropped.
     */
    private static Set<String> UNSUPPORTED_FEATURES = new HashSet<String>();
    private static Set<String> UNSUPPORTED_PROPERTIES = new HashSet<String>();

    static {
	UNSUPPORTED_FEATURES.add("http://xml.org/sax/features/namespace-prefixes");
	UNSUPPORTED_PROPERTIES.add("http://xml.org/sax/properties/lexical-handler");
    }

    @Override
    public void parse(String systemId) {
	throw new UnsupportedOperationException("This method is not supported.");
    }

    @Override
    public void parse(InputSource source) throws IOException, SAXException {
	// Fails fast, before any configuration work is done.
	if (contentHandler == null) {
	    throw new NullPointerException("ContentHandler is null.");
	}
	
	try {
	    HTMLConfiguration conf = new HTMLConfiguration();
    
	    // Setup features.
	    Iterator<String> features = featureMap.keySet().iterator();
	    // These caller values are copied before the fixed settings below, so a caller cannot turn
	    // namespaces back on or change element-name case.
	    while (features.hasNext()) {
		String feature = features.next();
		if (UNSUPPORTED_FEATURES.contains(feature)) {
		    continue;
		}
		boolean value = featureMap.get(feature).booleanValue();
		conf.setFeature(feature, value);
	    }
    
	    // Setup properties.
	    Iterator<String> properties = propertyMap.keySet().iterator();
	    while (properties.hasNext()) {
		String property = properties.next();
		if (UNSUPPORTED_PROPERTIES.contains(property)) {
		    continue;
		}
		Object value = propertyMap.get(property);
		conf.setProperty(property, value);
	    }
    
	    // Disable namespaces.
	    conf.setFeature("http://xml.org/sax/features/namespaces", false);
	    
	    // Fix MS Windows refs.
	    conf.setFeature("http://cyberneko.org/html/features/scanner/fix-mswindows-refs", true);
    
	    // Lower case tag names.
	    conf.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
    
	    // Set our content handler.
	    conf.setDocumentHandler(new XMLDocumentAdapter(contentHandler));
    
	    XMLInputSource inp;
    
	    // A character stream, when present, is used and any byte stream is ignored. The encoding
	    // is passed in both cases, and the public, system and base ids are empty.
	    Reader reader = source.getCharacterStream();
	    if (reader != null) {
		inp = new XMLInputSource("", "", "", reader, source
			.getEncoding());
	    } else {
		inp = new XMLInputSource("", "", "", source.getByteStream(),
			source.getEncoding());
	    }
    
	    conf.parse(inp);
	} catch (XNIException e) {
	    e.printStackTrace();
	    // XNIException is unchecked, so it is wrapped to surface as the declared SAXException. An
	    // IOException from the streams passes through unwrapped.
	    throw new SAXException(e);
	}
    }

}
