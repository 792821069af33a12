// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import com.tallelin.palm.bitmap.Bitmap;
import com.tallelin.palm.bitmap.BitmapInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An image record: one Palm bitmap.
 */
public class ImageRecord extends LinkableRecord
{
    private final BitmapInfo m_info;

    private final byte[] m_data;

    private final int m_offset;

    private final int m_length;

    public ImageRecord( String p_uri, BitmapInfo p_info, byte[] p_data, int p_offset, int p_length )
    {
        super( p_uri );
        m_info = p_info;
        m_data = p_data;
        m_offset = p_offset;
        m_length = p_length;
    }

    void write( Document p_doc ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Bitmap( m_info ).write( out, m_data, m_offset, m_length );
        p_doc.output( m_uid, 0, Document.TYPE_IMAGE, 0, out.toByteArray() );
    }
}
