// Stand-in for the host program's type of this name, which no registry serves.
package org.thebedells.shelfserver.model;

/**
 * A book's title and author.
 */
public class BookMetadataModel
{
    private final String m_title;

    private final String m_author;

    public BookMetadataModel( String p_title, String p_author )
    {
        m_title = p_title;
        m_author = p_author;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getAuthor()
    {
        return m_author;
    }
}
