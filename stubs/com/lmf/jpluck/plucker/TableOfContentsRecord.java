// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The document's table of contents, written as its bookmarks record.
 */
public class TableOfContentsRecord
{
    private final List<String> m_names = new ArrayList<String>();

    private final List<String> m_links = new ArrayList<String>();

    /**
     * @param p_link a paragraph's link, as Paragraph.getLink() gives it
     */
    public void addEntry( String p_name, String p_link, int p_indentLevel )
    {
        m_names.add( "  ".repeat( p_indentLevel ) + p_name );
        m_links.add( p_link );
    }

    boolean hasEntries()
    {
        return !m_names.isEmpty();
    }

    /**
     * The bookmarks record after its header; entries whose paragraph is not in the document are
     * left out.
     */
    byte[] getData( Document p_doc ) throws IOException
    {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream places = new ByteArrayOutputStream();
        DataOutputStream placesOut = new DataOutputStream( places );
        int count = 0;
        for ( int i = 0; i < m_names.size(); i++ )
        {
            Paragraph dest = p_doc.findParagraph( m_links.get( i ) );
            if ( dest != null )
            {
                names.write( p_doc.encode( m_names.get( i ) ) );
                names.write( 0 );
                placesOut.writeShort( dest.m_uid );
                placesOut.writeShort( dest.m_index );
                count++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeShort( count );
        out.writeShort( 8 + 4 + names.size() );
        names.writeTo( out );
        places.writeTo( out );
        return bytes.toByteArray();
    }
}
