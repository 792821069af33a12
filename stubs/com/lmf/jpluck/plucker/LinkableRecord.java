// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.io.IOException;

/**
 * A record of the document that has a URI, by which links and images refer to it.
 */
public abstract class LinkableRecord
{
    private final String m_uri;

    private String m_alternateUri;

    /**
     * The record's uid, given when the document is written.
     */
    int m_uid;

    protected LinkableRecord( String p_uri )
    {
        m_uri = p_uri;
    }

    public String getURI()
    {
        return m_uri;
    }

    public String getAlternateURI()
    {
        return m_alternateUri;
    }

    public void setAlternateURI( String p_uri )
    {
        m_alternateUri = p_uri;
    }

    /**
     * Takes its uids from p_uid on and returns the next free one.
     */
    int assignUids( int p_uid )
    {
        m_uid = p_uid;
        return p_uid + 1;
    }

    /**
     * Hands its records to the document, once every uid is known.
     */
    abstract void write( Document p_doc ) throws IOException;
}
