// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An image made of other image records, laid out in rows of the given number of columns.
 */
public class CompositeImageRecord extends LinkableRecord
{
    private final String[] m_partUris;

    private final int m_columns;

    public CompositeImageRecord( String p_uri, String[] p_partUris, int p_columns )
    {
        super( p_uri );
        m_partUris = p_partUris;
        m_columns = p_columns;
    }

    void write( Document p_doc ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeShort( m_columns );
        out.writeShort( m_partUris.length / m_columns );
        for ( String uri : m_partUris )
        {
            LinkableRecord part = p_doc.getRecord( uri );
            out.writeShort( part == null ? 0 : part.m_uid );
        }
        p_doc.output( m_uid, 0, Document.TYPE_COMPOSITE, 0, bytes.toByteArray() );
    }
}
