/*
 * Rewrites link attributes as SAX element events pass through to the next handler. Each link is
 * resolved against a base URI, which a <base href> element can move. Anchor targets go onto the
 * page queue and image sources onto the image queue; both lists belong to the caller and grow
 * while parsing runs. Links on other elements, and javascript: or mailto: anchors, are replaced
 * with placeholder text before the element is forwarded.
 */
package com.tallelin.spider;

import com.tallelin.util.URIUtil;
import com.tallelin.xml.FilteredContentHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/*
 * SAX filter that resolves link attributes against the base URI, queues anchor and image
 * targets for spidering and passes the rewritten elements on to the next handler.
 */
public class SimpleLinkProcessor extends FilteredContentHandler
{
    /**
     * Starts as the page's own URI and is replaced at each <base href>, so only elements after
     * that tag resolve against the new base.
     */
    private URI baseURI;

    private final Logger logger = Logger.getLogger( SimpleLinkProcessor.class.getName() );

    /**
     * The caller's page list; unlike the image list, it is not checked for null before use.
     */
    private final ArrayList<URI> m_queue;

    private final ArrayList<URI> m_imageQueue;

    public SimpleLinkProcessor( ContentHandler p_nextHandler, URI p_baseUri, ArrayList<URI> p_queue, ArrayList<URI> p_imageQueue )
    {
        super( p_nextHandler );
        m_queue = p_queue;
        m_imageQueue = p_imageQueue;
        baseURI = p_baseUri;
    }

    /**
     * The empty body means this filter passes no endDocument event on to the next handler.
     */
    @Override
    public void endDocument() throws SAXException
    {
    }

    private String process( String uri )
    {
        uri = URIUtil.fixURI( uri );

        String sLower = uri.toLowerCase();
        // The scheme test is case-insensitive, here and in startElement.
        if ( sLower.startsWith( "javascript:" ) || sLower.startsWith( "mailto:" ) )
        {
            return uri;
        }

        try
        {
            return baseURI.resolve( new URI( uri ) ).toString();
        }
        catch ( URISyntaxException ex )
        {
            return uri;
        }
    }

    @Override
    public void startElement( String nsURI, String localName, String qName, Attributes attributes ) throws SAXException
    {
        if ( qName.equals( "base" ) )
        {
            String href = attributes.getValue( "href" );
            if ( href != null )
            {
                try
                {
                    // Resolving against the current base allows a relative <base href>; if parsing
                    // fails, the old base stays. The base element itself is forwarded unchanged.
                    baseURI = baseURI.resolve( new URI( href ) );
                }
                catch ( URISyntaxException e )
                {
                    logger.warning( "Error parsing <base href> value: " + e.getMessage() );
                }
            }
        }
        else if ( ( attributes.getValue( "href" ) != null ) 
                || ( attributes.getValue( "src" ) != null ) 
                || ( ( attributes.getValue( "action" ) != null ) && ( qName.equals( "form" ) ) ) )
        {
            // Only one attribute per element is rewritten, chosen in the order href, then src,
            // then action.
            String attribute = "href";
            String uri = attributes.getValue( attribute );
            if ( uri == null )
            {
                attribute = "src";
                uri = attributes.getValue( attribute );
            }
            if ( uri == null )
            {
                attribute = "action";
                uri = attributes.getValue( attribute );
            }
            assert uri != null;
            try
            {
                uri = process( uri );

                if ( ( qName.equals( "a" ) || ( qName.equals( "img" ) ) ) )
                {
                    if ( qName.equals( "img" ) )
                    {
                        if ( m_imageQueue != null )
                        {
                            // If this URI fails to parse, the outer catch skips the attribute
                            // rewrite, and the element is forwarded with its original attributes.
                            m_imageQueue.add( new URI( uri ) );
                        }
                    }
                    else
                    {
                        if ( uri.toLowerCase().startsWith( "javascript:" ) )
                        {
                            // The placeholder replaces the link in the output, and the target is
                            // not queued.
                            uri = "javascript: <not handled>";
                        }
                        else if ( uri.toLowerCase().startsWith( "mailto:" ) )
                        {
                            uri = "mailto: <not handled>";
                        }
                        else
                        {
                            try
                            {
                                m_queue.add( new URI( uri ) );
                            }
                            catch ( URISyntaxException ex )
                            {
                                LoggerFactory.getLogger( SimpleLinkProcessor.class ).warn( "Bad URI: " + uri );
                            }
                        }

                    }

                }
                else
                {
                    // any other element with a link attribute
                    uri = "javascript: <not handled>";
                }
                AttributesImpl newAttributes = new AttributesImpl();
                int n = attributes.getLength();
                for ( int i = 0; i < n; i++ )
                {
                    String name = attributes.getQName( i );
                    String value = attributes.getValue( i );
                    if ( name.equals( attribute ) )
                    {
                        value = uri;
                    }
                    newAttributes.addAttribute( attributes.getURI( i ), attributes.getLocalName( i ), name, attributes.getType( i ), value );
                }
                attributes = newAttributes;
            }
            catch ( URISyntaxException e )
            {
                logger.warning( "Could not parse link: " + uri + " (" + e.getMessage() + ")" );
                e.printStackTrace();
            }
        }

        // Runs for every element, rewritten or not, so the next handler still receives every start
        // tag.
        super.startElement( nsURI, localName, qName, attributes );
    }

}
