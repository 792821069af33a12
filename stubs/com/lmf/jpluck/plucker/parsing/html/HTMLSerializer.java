// Stand-in for the HTML serializer of the Plucker writer that SimplePluckerEncoder imports, which
// no registry serves. Written from its callers; see README.md.
package com.lmf.jpluck.plucker.parsing.html;

import com.lmf.jpluck.plucker.Paragraph;
import com.lmf.jpluck.plucker.TextRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes an HTML page's SAX events into a text record as they come, since the handler in front of
 * it does not pass on the end of the document.
 */
public class HTMLSerializer extends DefaultHandler
{
    private static final List<String> BLOCK_TAGS = Arrays.asList( "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dl", "dt", "dd",
            "blockquote", "pre", "table", "tr", "hr", "center", "address" );

    private static final List<String> SKIPPED_TAGS = Arrays.asList( "head", "script", "style" );

    private static final int MAX_PARAGRAPH_SIZE = 15000;

    /**
     * A table of contents entry: a chapter's heading and the paragraph that it starts.
     */
    public static class HtmlToCEntry
    {
        private final Paragraph m_dest;

        private final int m_indentLevel;

        private final StringBuilder m_text = new StringBuilder();

        HtmlToCEntry( Paragraph p_dest, int p_indentLevel )
        {
            m_dest = p_dest;
            m_indentLevel = p_indentLevel;
        }

        public String getName()
        {
            return m_text.toString().trim().replaceAll( "\\s+", " " );
        }

        public Paragraph getDest()
        {
            return m_dest;
        }

        public int getIndentLevel()
        {
            return m_indentLevel;
        }
    }

    private final TextRecord m_record;

    /**
     * The paragraph being written; null after a break, until something is written.
     */
    private Paragraph m_paragraph;

    private int m_spacing = 2;

    private boolean m_includeImages;

    private List<String> m_splitOnTags = Collections.emptyList();

    private final ArrayList<HtmlToCEntry> m_tocEntries = new ArrayList<HtmlToCEntry>();

    private HtmlToCEntry m_tocEntry;

    private String m_tocTag;

    private int m_skipDepth;

    private int m_preDepth;

    private boolean m_inLink;

    public HTMLSerializer( TextRecord p_record )
    {
        m_record = p_record;
    }

    public void setIncludeImages( boolean p_include )
    {
        m_includeImages = p_include;
    }

    /**
     * @param p_tags the elements that start chapters; an element's index here is its entry's
     *            indent level
     */
    public void setSplitOnTags( List<String> p_tags )
    {
        m_splitOnTags = p_tags == null ? Collections.<String> emptyList() : p_tags;
    }

    public ArrayList<HtmlToCEntry> getTocEntries()
    {
        return m_tocEntries;
    }

    private Paragraph paragraph()
    {
        if ( m_paragraph == null )
        {
            m_paragraph = m_record.addParagraph( m_spacing );
        }
        return m_paragraph;
    }

    /**
     * Ends the current paragraph, unless it is empty.
     */
    private void breakParagraph( int p_spacing )
    {
        if ( m_paragraph != null && m_paragraph.getSize() > 0 )
        {
            m_paragraph = null;
            m_spacing = p_spacing;
        }
    }

    @Override
    public void startElement( String p_uri, String p_localName, String p_qName, Attributes p_attributes )
    {
        String tag = p_qName.toLowerCase();
        if ( SKIPPED_TAGS.contains( tag ) )
        {
            m_skipDepth++;
        }
        if ( m_skipDepth > 0 )
        {
            return;
        }
        if ( BLOCK_TAGS.contains( tag ) )
        {
            breakParagraph( 2 );
        }
        int level = m_splitOnTags.indexOf( tag );
        if ( level >= 0 && m_tocEntry == null )
        {
            breakParagraph( 2 );
            m_tocEntry = new HtmlToCEntry( paragraph(), level );
            m_tocTag = tag;
            m_tocEntries.add( m_tocEntry );
        }
        String href = p_attributes.getValue( "href" );
        String src = p_attributes.getValue( "src" );
        if ( tag.equals( "pre" ) )
        {
            m_preDepth++;
        }
        else if ( tag.equals( "br" ) )
        {
            paragraph().addNewline();
        }
        else if ( tag.equals( "a" ) && href != null )
        {
            paragraph().addLinkStart( href );
            m_inLink = true;
        }
        else if ( tag.equals( "img" ) && src != null && m_includeImages )
        {
            paragraph().addImageReference( src );
        }
    }

    @Override
    public void endElement( String p_uri, String p_localName, String p_qName )
    {
        String tag = p_qName.toLowerCase();
        if ( m_skipDepth > 0 )
        {
            m_skipDepth -= SKIPPED_TAGS.contains( tag ) ? 1 : 0;
            return;
        }
        if ( tag.equals( "pre" ) )
        {
            m_preDepth--;
        }
        else if ( tag.equals( "a" ) && m_inLink )
        {
            if ( m_paragraph != null )
            {
                m_paragraph.addLinkEnd();
            }
            m_inLink = false;
        }
        if ( tag.equals( m_tocTag ) )
        {
            m_tocEntry = null;
            m_tocTag = null;
        }
        if ( BLOCK_TAGS.contains( tag ) )
        {
            breakParagraph( 2 );
        }
    }

    @Override
    public void characters( char[] p_ch, int p_start, int p_length )
    {
        if ( m_skipDepth > 0 )
        {
            return;
        }
        String text = new String( p_ch, p_start, p_length );
        if ( m_tocEntry != null )
        {
            m_tocEntry.m_text.append( text );
        }
        if ( m_preDepth > 0 )
        {
            String[] lines = text.split( "\r?\n", -1 );
            for ( int i = 0; i < lines.length; i++ )
            {
                if ( i > 0 )
                {
                    paragraph().addNewline();
                }
                paragraph().addPreformattedText( lines[i] );
            }
        }
        else if ( m_paragraph != null || !text.isBlank() )
        {
            paragraph().addText( text );
        }
        if ( m_paragraph != null && m_paragraph.getSize() > MAX_PARAGRAPH_SIZE )
        {
            breakParagraph( 0 );
        }
    }
}
