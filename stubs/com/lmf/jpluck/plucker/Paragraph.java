// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A paragraph of a text record: text, new lines, links and image references. Links and images
 * are kept by URI and resolved to uids when the document is written.
 */
public class Paragraph
{
    private static final int LINK_START = 0;

    private static final int LINK_END = 1;

    private static final int IMAGE = 2;

    /**
     * The most bytes each kind of reference takes when written: a colour and a paragraph link, a
     * link end and black, an image with an alternate.
     */
    private static final int[] MAX_SIZES = { 11, 7, 6 };

    private record Reference( int kind, String uri )
    {
    }

    private final TextRecord m_record;

    private final int m_number;

    private final int m_spacing;

    /**
     * Text as encoded bytes, and references.
     */
    private final List<Object> m_parts = new ArrayList<Object>();

    private int m_size;

    private boolean m_pendingSpace;

    private boolean m_lineStart = true;

    /**
     * The uid of the record piece that holds this paragraph, and its number there; given when the
     * document is written.
     */
    int m_uid;

    int m_index;

    Paragraph( TextRecord p_record, int p_number, int p_spacing )
    {
        m_record = p_record;
        m_number = p_number;
        m_spacing = p_spacing;
    }

    int getSpacing()
    {
        return m_spacing;
    }

    /**
     * @return the bytes written so far, each reference counted at its largest
     */
    public int getSize()
    {
        return m_size;
    }

    /**
     * @return the record's URI, '#' and this paragraph's number
     */
    public String getLink()
    {
        return m_record.getURI() + "#" + m_number;
    }

    private void add( Object p_part, int p_size )
    {
        m_parts.add( p_part );
        m_size += p_size;
    }

    private void addBytes( String p_text )
    {
        byte[] bytes = p_text.getBytes( Charset.forName( m_record.getCharset() ) );
        if ( bytes.length > 0 )
        {
            add( bytes, bytes.length );
        }
    }

    private void flushSpace()
    {
        if ( m_pendingSpace )
        {
            m_pendingSpace = false;
            addBytes( " " );
        }
    }

    /**
     * Adds the text as given.
     */
    public void addPreformattedText( String p_text )
    {
        flushSpace();
        addBytes( p_text );
        m_lineStart = false;
    }

    /**
     * Adds the text with each run of whitespace made one space, and none at a line's start.
     */
    public void addText( String p_text )
    {
        StringBuilder text = new StringBuilder();
        for ( char c : p_text.toCharArray() )
        {
            if ( Character.isWhitespace( c ) )
            {
                m_pendingSpace = !m_lineStart;
            }
            else
            {
                if ( m_pendingSpace )
                {
                    text.append( ' ' );
                    m_pendingSpace = false;
                }
                text.append( c );
                m_lineStart = false;
            }
        }
        addBytes( text.toString() );
    }

    public void addNewline()
    {
        m_pendingSpace = false;
        m_lineStart = true;
        add( new byte[] { 0, 0x38 }, 2 );
    }

    public void addLinkStart( String p_uri )
    {
        flushSpace();
        add( new Reference( LINK_START, p_uri ), MAX_SIZES[LINK_START] );
    }

    public void addLinkEnd()
    {
        add( new Reference( LINK_END, null ), MAX_SIZES[LINK_END] );
    }

    /**
     * Adds a reference to the image or composite image record of that URI.
     */
    public void addImageReference( String p_uri )
    {
        flushSpace();
        add( new Reference( IMAGE, p_uri ), MAX_SIZES[IMAGE] );
        m_lineStart = false;
    }

    void collectLinks( List<String> p_links )
    {
        for ( Object part : m_parts )
        {
            if ( part instanceof Reference ref && ref.kind() == LINK_START )
            {
                p_links.add( ref.uri() );
            }
        }
    }

    private static void function( ByteArrayOutputStream p_out, int p_code, int... p_uids )
    {
        p_out.write( 0 );
        p_out.write( p_code );
        for ( int uid : p_uids )
        {
            p_out.write( uid >> 8 );
            p_out.write( uid );
        }
    }

    private static void colour( ByteArrayOutputStream p_out, Color p_colour )
    {
        if ( p_colour != null )
        {
            p_out.write( 0 );
            p_out.write( 0x53 );
            p_out.write( p_colour.getRed() );
            p_out.write( p_colour.getGreen() );
            p_out.write( p_colour.getBlue() );
        }
    }

    private static void endLink( ByteArrayOutputStream p_out )
    {
        function( p_out, 0x08 );
        colour( p_out, Color.BLACK );
    }

    /**
     * The paragraph as written, its references resolved. A link left open is ended here, and an
     * end with no link open is dropped.
     */
    byte[] toBytes( Document p_doc )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean linkOpen = false;
        for ( Object part : m_parts )
        {
            if ( part instanceof byte[] bytes )
            {
                out.writeBytes( bytes );
                continue;
            }
            Reference ref = (Reference)part;
            if ( ref.kind() == LINK_START )
            {
                Paragraph dest = p_doc.findParagraph( ref.uri() );
                LinkableRecord target = p_doc.getRecord( ref.uri() );
                Integer pseudoUid = p_doc.getPseudoUid( ref.uri() );
                if ( target == null && pseudoUid == null )
                {
                    // an unresolved link that is removed: its text stays
                    continue;
                }
                colour( out, target == null ? p_doc.getUnresolvedLinkColor() : p_doc.getDefaultLinkColor() );
                if ( dest != null )
                {
                    function( out, 0x0C, dest.m_uid, dest.m_index );
                }
                else
                {
                    function( out, 0x0A, target == null ? pseudoUid : target.m_uid );
                }
                linkOpen = true;
            }
            else if ( ref.kind() == LINK_END && linkOpen )
            {
                endLink( out );
                linkOpen = false;
            }
            else if ( ref.kind() == IMAGE )
            {
                LinkableRecord image = p_doc.getRecord( ref.uri() );
                if ( image instanceof ImageRecord || image instanceof CompositeImageRecord )
                {
                    LinkableRecord alternate = image.getAlternateURI() == null ? null : p_doc.getRecord( image.getAlternateURI() );
                    if ( alternate != null )
                    {
                        function( out, 0x5C, alternate.m_uid, image.m_uid );
                    }
                    else
                    {
                        function( out, 0x1A, image.m_uid );
                    }
                }
            }
        }
        if ( linkOpen )
        {
            endLink( out );
        }
        return out.toByteArray();
    }
}
