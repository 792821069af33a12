// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of text, made of paragraphs. A page whose text passes 32 KB is written as several
 * records with consecutive uids, split between paragraphs.
 */
public class TextRecord extends LinkableRecord
{
    private static final int MAX_TEXT_SIZE = 32 * 1024;

    private final String m_charset;

    private final List<Paragraph> m_paragraphs = new ArrayList<Paragraph>();

    public TextRecord( String p_uri, String p_charset )
    {
        super( p_uri );
        m_charset = p_charset;
    }

    public Paragraph addParagraph( int p_spacing )
    {
        Paragraph paragraph = new Paragraph( this, m_paragraphs.size(), p_spacing );
        m_paragraphs.add( paragraph );
        return paragraph;
    }

    public String getCharset()
    {
        return m_charset;
    }

    /**
     * @return the paragraph of that number, or null when there is none
     */
    Paragraph getParagraph( int p_number )
    {
        return p_number >= 0 && p_number < m_paragraphs.size() ? m_paragraphs.get( p_number ) : null;
    }

    void collectLinks( List<String> p_links )
    {
        for ( Paragraph paragraph : m_paragraphs )
        {
            paragraph.collectLinks( p_links );
        }
    }

    /**
     * Gives each piece a uid and each paragraph its piece and its number there. Sizes are counted
     * at their largest, so no piece's written text passes 32 KB.
     */
    int assignUids( int p_uid )
    {
        m_uid = p_uid;
        int size = 0;
        int index = 0;
        for ( Paragraph paragraph : m_paragraphs )
        {
            int paragraphSize = 4 + paragraph.getSize();
            if ( index > 0 && size + paragraphSize >= MAX_TEXT_SIZE )
            {
                p_uid++;
                size = 0;
                index = 0;
            }
            paragraph.m_uid = p_uid;
            paragraph.m_index = index++;
            size += paragraphSize;
        }
        return p_uid + 1;
    }

    void write( Document p_doc ) throws IOException
    {
        int first = 0;
        do
        {
            int uid = first < m_paragraphs.size() ? m_paragraphs.get( first ).m_uid : m_uid;
            int end = first;
            while ( end < m_paragraphs.size() && m_paragraphs.get( end ).m_uid == uid )
            {
                end++;
            }
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            DataOutputStream headersOut = new DataOutputStream( headers );
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for ( Paragraph paragraph : m_paragraphs.subList( first, end ) )
            {
                byte[] bytes = paragraph.toBytes( p_doc );
                headersOut.writeShort( bytes.length );
                headersOut.writeShort( paragraph.getSpacing() & 7 );
                text.write( bytes );
            }
            text.writeTo( headers );
            p_doc.output( uid, end - first, Document.TYPE_TEXT, end < m_paragraphs.size() ? 1 : 0, headers.toByteArray() );
            first = end;
        }
        while ( first < m_paragraphs.size() );
    }
}
