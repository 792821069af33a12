/*
 * Bridges a Xerces XNI pipeline to a SAX ContentHandler by turning each document event into the
 * matching SAX call. Attributes are copied into a new AttributesImpl for each element, and null
 * namespace URIs become "". XNI methods cannot throw the checked SAXException, so each handler
 * failure travels up wrapped in an unchecked XNIException. Declarations, comments, entity
 * boundaries and CDATA markers are dropped, and the document source is only stored for the
 * pipeline.
 */
package com.tallelin.xml.xni;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XNI document handler that passes the parse on to a SAX ContentHandler. A SAXException from the
 * handler goes on wrapped in an XNIException.
 */
public class XMLDocumentAdapter implements XMLDocumentHandler {

    private final ContentHandler handler;

    /**
     * Set by the pipeline through setDocumentSource and only returned by getDocumentSource.
     */
    private XMLDocumentSource source;

    public XMLDocumentAdapter(ContentHandler handler) {
	this.handler = handler;
    }

    /**
     * SAX uses "" for "no namespace", while XNI gives null.
     */
    private static String orEmpty(String s) {
	return s == null ? "" : s;
    }

    /**
     * The locator is not passed on, so the SAX handler never receives setDocumentLocator from this
     * adapter.
     */
    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext, Augmentations augs) {
	try {
	    handler.startDocument();
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void endDocument(Augmentations augs) {
	try {
	    handler.endDocument();
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {
	// Built fresh for each element so the handler gets an attribute list of its own.
	AttributesImpl atts = new AttributesImpl();
	for (int i = 0; i < attributes.getLength(); i++) {
	    String qName = attributes.getQName(i);
	    String localName = attributes.getLocalName(i);
	    // When the parser gives no local name, as happens without namespace processing, the
	    // qualified name stands in for it.
	    atts.addAttribute(orEmpty(attributes.getURI(i)), localName == null ? qName : localName, qName,
		    attributes.getType(i), attributes.getValue(i));
	}
	try {
	    handler.startElement(orEmpty(element.uri), element.localpart, element.rawname, atts);
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
	// SAX has no empty-element event, so <br/> reaches the handler as a start tag followed by an
	// end tag, the same as <br></br>.
	startElement(element, attributes, augs);
	endElement(element, augs);
    }

    public void endElement(QName element, Augmentations augs) {
	try {
	    handler.endElement(orEmpty(element.uri), element.localpart, element.rawname);
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void characters(XMLString text, Augmentations augs) {
	try {
	    // The parser's buffer range is passed through without copying, so under SAX rules a
	    // handler must copy any characters it keeps after the call.
	    handler.characters(text.ch, text.offset, text.length);
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void ignorableWhitespace(XMLString text, Augmentations augs) {
	try {
	    handler.ignorableWhitespace(text.ch, text.offset, text.length);
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) {
	try {
	    // XNI gives the data as an XMLString, while SAX wants a String, hence toString.
	    handler.processingInstruction(target, data.toString());
	} catch (SAXException e) {
	    throw new XNIException(e);
	}
    }

    // SAX's ContentHandler has no place for the events below.

    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) {
    }

    public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) {
    }

    public void comment(XMLString text, Augmentations augs) {
    }

    public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augs) {
    }

    public void textDecl(String version, String encoding, Augmentations augs) {
    }

    public void endGeneralEntity(String name, Augmentations augs) {
    }

    public void startCDATA(Augmentations augs) {
    }

    public void endCDATA(Augmentations augs) {
    }

    public void setDocumentSource(XMLDocumentSource source) {
	// Only stored, so the pipeline can read it back.
	this.source = source;
    }

    public XMLDocumentSource getDocumentSource() {
	return source;
    }
}
