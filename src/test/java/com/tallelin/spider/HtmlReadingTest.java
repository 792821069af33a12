/*
 * Runs NekoHtmlReader over short HTML strings and records each start tag with its attributes, each
 * end tag and each text run as strings in m_events, then compares the recorded list. Together the
 * tests cover the reader's tag balancing and lower-casing, its requirements for a handler and an
 * InputSource, and how a handler's SAXException reaches the caller. They also check how
 * SimpleLinkProcessor, placed between the reader and the recorder, resolves links against the page
 * and any base element, queues pages and images apart, and marks links it will not follow.
 */
package com.tallelin.spider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallelin.html.NekoHtmlReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NekoHtmlReader's SAX events, and SimpleLinkProcessor's rewriting and queueing behind it.
 */
class HtmlReadingTest
{
    /**
     * JUnit makes a new instance per test, so the list starts empty in each test but keeps growing
     * across several parses within one test.
     */
    private final List<String> m_events = new ArrayList<String>();

    private final ContentHandler m_recorder = new DefaultHandler()
    {
        @Override
        public void startElement( String p_uri, String p_localName, String p_qName, Attributes p_attributes )
        {
            // Each start tag is recorded as "qname attr=value ...", with attributes in the order
            // the reader reports them.
            StringBuilder event = new StringBuilder( p_qName );
            for ( int i = 0; i < p_attributes.getLength(); i++ )
            {
                event.append( ' ' ).append( p_attributes.getQName( i ) ).append( '=' ).append( p_attributes.getValue( i ) );
            }
            m_events.add( event.toString() );
        }

        @Override
        public void endElement( String p_uri, String p_localName, String p_qName )
        {
            m_events.add( "/" + p_qName );
        }

        @Override
        public void characters( char[] p_ch, int p_start, int p_length )
        {
            m_events.add( "'" + new String( p_ch, p_start, p_length ) + "'" );
        }
    };

    private void parse( NekoHtmlReader p_reader, ContentHandler p_handler, String p_html ) throws IOException, SAXException
    {
        p_reader.setContentHandler( p_handler );
        p_reader.parse( new InputSource( new StringReader( p_html ) ) );
    }

    @Test
    void readerPassesElementsAttributesAndText() throws Exception
    {
        // The reader adds html, head and body, closes the open p, and lower-cases both element and
        // attribute names; unquoted and single-quoted values come through the same way.
        parse( new NekoHtmlReader(), m_recorder, "<P CLASS=x>Hi <A HREF='b.html'>there</A>" );
        assertEquals( Arrays.asList( "html", "head", "/head", "body", "p class=x", "'Hi '", "a href=b.html", "'there'", "/a", "/p", "/body", "/html" ), m_events );
    }

    @Test
    void readerRules() throws Exception
    {
        NekoHtmlReader reader = new NekoHtmlReader();
        // Parsing with no content handler set fails with NullPointerException.
        assertThrows( NullPointerException.class, () -> reader.parse( new InputSource( new StringReader( "<p>x" ) ) ) );
        // Parsing by system id string is not supported, so input must come as an InputSource.
        assertThrows( UnsupportedOperationException.class, () -> reader.parse( "file:/x.html" ) );

        // With balancing turned off there is no html or body wrapping, and the unclosed p gets no
        // end tag.
        reader.setFeature( "http://cyberneko.org/html/features/balance-tags", false );
        parse( reader, m_recorder, "<p>x" );
        assertEquals( Arrays.asList( "p", "'x'" ), m_events );

        DefaultHandler failing = new DefaultHandler()
        {
            @Override
            public void startElement( String p_uri, String p_localName, String p_qName, Attributes p_attributes ) throws SAXException
            {
                throw new SAXException( "stop" );
            }
        };
        // An exception thrown by the content handler reaches the caller of parse as a
        // SAXException.
        assertThrows( SAXException.class, () -> parse( reader, failing, "<p>x" ) );
    }

    @Test
    void linkProcessorRewritesAndQueuesLinks() throws Exception
    {
        ArrayList<URI> queue = new ArrayList<URI>();
        ArrayList<URI> images = new ArrayList<URI>();
        URI page = new URI( "file:/site/index.html" );
        String html = "<a href='a.html'>a</a><a href='javascript:go()'>j</a><a href='mailto:x@y.z'>m</a>"
                + "<form action='f.cgi'></form><div src='d.png'></div><base href='sub/'><a href='b c.html'>b</a><img src='i.png'>";
        // The recorder sits behind the link processor, so it sees the rewritten attribute values.
        parse( new NekoHtmlReader(), new SimpleLinkProcessor( m_recorder, page, queue, images ), html );

        // a.html resolves against the page. The base href of 'sub/' changes resolution only for
        // links after it, so "b c.html" becomes sub/b%20c.html with the space encoded.
        // javascript:, mailto:, form action and div src values are not queued.
        assertEquals( Arrays.asList( new URI( "file:/site/a.html" ), new URI( "file:/site/sub/b%20c.html" ) ), queue );
        // Images go to their own list and are also resolved against the base.
        assertEquals( Arrays.asList( new URI( "file:/site/sub/i.png" ) ), images );
        // Targets that are not followed are replaced with markers: mailto: becomes "mailto: <not
        // handled>", while javascript:, the form action and the div src all become "javascript:
        // <not handled>". The base href is passed on as written. The filter keeps only events that
        // carry an attribute.
        assertEquals( Arrays.asList( "a href=file:/site/a.html", "a href=javascript: <not handled>", "a href=mailto: <not handled>",
                "form action=javascript: <not handled>", "div src=javascript: <not handled>", "base href=sub/", "a href=file:/site/sub/b%20c.html",
                "img src=file:/site/sub/i.png" ), m_events.stream().filter( e -> e.contains( "=" ) ).toList() );

        // without an image queue, the source is still rewritten
        parse( new NekoHtmlReader(), new SimpleLinkProcessor( m_recorder, page, queue, null ), "<img src='j.png'>" );
        // A null image list is allowed; the source is still resolved against the page.
        assertTrue( m_events.contains( "img src=file:/site/j.png" ) );
    }
}
