// Stand-in for the Plucker writer that SimplePluckerEncoder imports, which no registry serves.
// Written from its callers and the format facts; see README.md.
package com.lmf.jpluck.plucker;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * A Plucker document: its records and settings, written as one Palm database.
 */
public class Document
{
    static final int TYPE_TEXT = 0;

    static final int TYPE_IMAGE = 2;

    static final int TYPE_COMPOSITE = 15;

    private static final int COMPRESSION_ZLIB = 2;

    private static final int URLS_PER_RECORD = 200;

    /**
     * Seconds from 1904-01-01, where Palm time starts, to 1970-01-01.
     */
    private static final long PALM_EPOCH_OFFSET = 2082844800L;

    private String m_name;

    private final int m_compression;

    private final List<LinkableRecord> m_records = new ArrayList<LinkableRecord>();

    private final Map<String, LinkableRecord> m_recordsByUri = new HashMap<String, LinkableRecord>();

    private final TableOfContentsRecord m_tableOfContents = new TableOfContentsRecord();

    private String m_home;

    private String m_title;

    private String m_author;

    private String[] m_categories;

    private Color m_defaultLinkColor;

    private Color m_unresolvedLinkColor;

    private boolean m_removeUnresolvedLinks;

    private boolean m_includeURIInfo;

    private boolean m_backup;

    private boolean m_launchable;

    /**
     * While writing: the pseudo-uid of each URL that no record has, and the records written so far.
     */
    private final Map<String, Integer> m_pseudoUids = new LinkedHashMap<String, Integer>();

    private final List<byte[]> m_output = new ArrayList<byte[]>();

    /**
     * @param p_compression 2 for zlib; records are stored plain for any other value
     */
    public Document( String p_name, int p_compression )
    {
        m_name = p_name;
        m_compression = p_compression;
    }

    public void addRecord( LinkableRecord p_record )
    {
        m_records.add( p_record );
        m_recordsByUri.putIfAbsent( p_record.getURI(), p_record );
    }

    public TableOfContentsRecord getTableOfContents()
    {
        return m_tableOfContents;
    }

    public void setHome( String p_uri )
    {
        m_home = p_uri;
    }

    public void setName( String p_name )
    {
        m_name = p_name;
    }

    public void setTitle( String p_title )
    {
        m_title = p_title;
    }

    public void setAuthor( String p_author )
    {
        m_author = p_author;
    }

    public void setCategories( String[] p_categories )
    {
        m_categories = p_categories;
    }

    public void setDefaultLinkColor( Color p_color )
    {
        m_defaultLinkColor = p_color;
    }

    Color getDefaultLinkColor()
    {
        return m_defaultLinkColor;
    }

    public void setUnresolvedLinkColor( Color p_color )
    {
        m_unresolvedLinkColor = p_color;
    }

    Color getUnresolvedLinkColor()
    {
        return m_unresolvedLinkColor;
    }

    public void setRemoveUnresolvedLinks( boolean p_remove )
    {
        m_removeUnresolvedLinks = p_remove;
    }

    public void setIncludeURIInfo( boolean p_include )
    {
        m_includeURIInfo = p_include;
    }

    public void setBackup( boolean p_backup )
    {
        m_backup = p_backup;
    }

    public void setLaunchable( boolean p_launchable )
    {
        m_launchable = p_launchable;
    }

    /**
     * @return the record of the link's URI, its fragment dropped, or null
     */
    LinkableRecord getRecord( String p_link )
    {
        int hash = p_link.indexOf( '#' );
        return m_recordsByUri.get( hash < 0 ? p_link : p_link.substring( 0, hash ) );
    }

    /**
     * @return the paragraph that a link of the form uri#N names, or null
     */
    Paragraph findParagraph( String p_link )
    {
        int hash = p_link.indexOf( '#' );
        if ( hash >= 0 && getRecord( p_link ) instanceof TextRecord record && p_link.substring( hash + 1 ).matches( "\\d{1,9}" ) )
        {
            return record.getParagraph( Integer.parseInt( p_link.substring( hash + 1 ) ) );
        }
        return null;
    }

    Integer getPseudoUid( String p_link )
    {
        return m_pseudoUids.get( p_link );
    }

    /**
     * The charset of the text records, which the metadata and bookmarks are written in too.
     */
    private Charset getCharset()
    {
        for ( LinkableRecord record : m_records )
        {
            if ( record instanceof TextRecord text )
            {
                return Charset.forName( text.getCharset() );
            }
        }
        return Charset.forName( "UTF-8" );
    }

    byte[] encode( String p_text )
    {
        return p_text.getBytes( getCharset() );
    }

    /**
     * Adds a data record: its header and its data, compressed when that is asked and shorter.
     */
    void output( int p_uid, int p_paragraphs, int p_type, int p_flags, byte[] p_data ) throws IOException
    {
        byte[] data = p_data;
        int type = p_type;
        if ( m_compression == COMPRESSION_ZLIB && ( type == TYPE_TEXT || type == TYPE_IMAGE || type == 6 ) )
        {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try ( DeflaterOutputStream deflater = new DeflaterOutputStream( compressed ) )
            {
                deflater.write( p_data );
            }
            if ( compressed.size() < p_data.length )
            {
                data = compressed.toByteArray();
                type++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeShort( p_uid );
        out.writeShort( p_paragraphs );
        out.writeShort( p_data.length );
        out.writeByte( type );
        out.writeByte( p_flags );
        out.write( data );
        m_output.add( bytes.toByteArray() );
    }

    public void write( OutputStream p_out ) throws IOException
    {
        m_pseudoUids.clear();
        m_output.clear();

        // uids: 1 is the index record, then the records as added, then the document's own
        List<String> urls = new ArrayList<String>();
        urls.add( "" );
        int next = 2;
        for ( LinkableRecord record : m_records )
        {
            int first = next;
            next = record.assignUids( next );
            for ( int uid = first; uid < next; uid++ )
            {
                urls.add( record.getURI() );
            }
        }
        int metadataUid = next++;
        int categoryUid = m_categories != null ? next++ : 0;
        int bookmarksUid = m_tableOfContents.hasEntries() ? next++ : 0;
        if ( !m_removeUnresolvedLinks )
        {
            List<String> links = new ArrayList<String>();
            for ( LinkableRecord record : m_records )
            {
                if ( record instanceof TextRecord text )
                {
                    text.collectLinks( links );
                }
            }
            for ( String link : links )
            {
                if ( getRecord( link ) == null )
                {
                    m_pseudoUids.putIfAbsent( link, 0 );
                }
            }
        }
        int urlHandlingUid = 0;
        int urlRecords = 0;
        if ( m_includeURIInfo )
        {
            urlHandlingUid = next++;
            urlRecords = 1;
            while ( next - 1 + urlRecords + m_pseudoUids.size() > URLS_PER_RECORD * urlRecords )
            {
                urlRecords++;
            }
            next += urlRecords;
        }
        while ( urls.size() < next - 1 )
        {
            urls.add( "" );
        }
        // pseudo-uids lie above every real uid
        for ( Map.Entry<String, Integer> pseudo : m_pseudoUids.entrySet() )
        {
            pseudo.setValue( next++ );
            urls.add( pseudo.getKey() );
        }

        for ( LinkableRecord record : m_records )
        {
            record.write( this );
        }
        output( metadataUid, 0, 10, 0, metadata() );
        if ( categoryUid != 0 )
        {
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            for ( String category : m_categories )
            {
                names.write( encode( category ) );
                names.write( 0 );
            }
            output( categoryUid, 0, 9, 0, names.toByteArray() );
        }
        if ( bookmarksUid != 0 )
        {
            output( bookmarksUid, 0, 8, 0, m_tableOfContents.getData( this ) );
        }
        if ( urlHandlingUid != 0 )
        {
            ByteArrayOutputStream handling = new ByteArrayOutputStream();
            DataOutputStream handlingOut = new DataOutputStream( handling );
            for ( int i = 0; i < urlRecords; i++ )
            {
                int last = Math.min( urls.size(), ( i + 1 ) * URLS_PER_RECORD );
                handlingOut.writeShort( last );
                handlingOut.writeShort( urlHandlingUid + 1 + i );
            }
            output( urlHandlingUid, 0, 5, 0, handling.toByteArray() );
            for ( int i = 0; i < urlRecords; i++ )
            {
                ByteArrayOutputStream strings = new ByteArrayOutputStream();
                for ( String url : urls.subList( i * URLS_PER_RECORD, Math.min( urls.size(), ( i + 1 ) * URLS_PER_RECORD ) ) )
                {
                    strings.write( encode( url ) );
                    strings.write( 0 );
                }
                output( urlHandlingUid + 1 + i, 0, 6, 0, strings.toByteArray() );
            }
        }

        // the index record, first, naming the reserved records
        LinkableRecord home = m_home == null ? null : getRecord( m_home );
        for ( int i = 0; home == null && i < m_records.size(); i++ )
        {
            home = m_records.get( i ) instanceof TextRecord ? m_records.get( i ) : null;
        }
        int[][] reserved = { { 0, home == null ? 0 : home.m_uid }, { 1, bookmarksUid }, { 2, urlHandlingUid }, { 3, categoryUid }, { 4, metadataUid } };
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream( index );
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream entriesOut = new DataOutputStream( entries );
        int count = 0;
        for ( int[] entry : reserved )
        {
            if ( entry[1] != 0 )
            {
                entriesOut.writeShort( entry[0] );
                entriesOut.writeShort( entry[1] );
                count++;
            }
        }
        indexOut.writeShort( 1 );
        indexOut.writeShort( m_compression == COMPRESSION_ZLIB ? 2 : 1 );
        indexOut.writeShort( count );
        entries.writeTo( indexOut );
        m_output.add( 0, index.toByteArray() );

        writeDatabase( p_out );
    }

    /**
     * The metadata record: the charset, and the author and the title when set.
     */
    private byte[] metadata() throws IOException
    {
        ByteArrayOutputStream subrecords = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( subrecords );
        int count = 0;
        String charset = getCharset().name();
        int mibEnum = "UTF-8".equals( charset ) ? 106 : "ISO-8859-1".equals( charset ) ? 4 : 0;
        if ( mibEnum != 0 )
        {
            out.writeShort( 1 );
            out.writeShort( 1 );
            out.writeShort( mibEnum );
            count++;
        }
        // subrecord 4 is the author, 5 the title
        String[] strings = { m_author, m_title };
        for ( int i = 0; i < strings.length; i++ )
        {
            if ( strings[i] != null )
            {
                byte[] bytes = encode( strings[i] );
                int words = bytes.length / 2 + 1;
                out.writeShort( 4 + i );
                out.writeShort( words );
                out.write( bytes );
                out.write( new byte[words * 2 - bytes.length] );
                count++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream( bytes ).writeShort( count );
        subrecords.writeTo( bytes );
        return bytes.toByteArray();
    }

    private void writeDatabase( OutputStream p_out ) throws IOException
    {
        DataOutputStream out = new DataOutputStream( p_out );
        byte[] name = new byte[32];
        int length = 0;
        for ( char c : ( m_name == null ? "" : m_name ).toCharArray() )
        {
            if ( c >= 0x20 && c <= 0x7E && length < 31 )
            {
                name[length++] = (byte)c;
            }
        }
        out.write( name );
        out.writeShort( ( m_backup ? 0x0008 : 0 ) | ( m_launchable ? 0x0200 : 0 ) );
        out.writeShort( 1 );
        int now = (int)( System.currentTimeMillis() / 1000 + PALM_EPOCH_OFFSET );
        out.writeInt( now );
        out.writeInt( now );
        out.write( new byte[16] );
        out.writeBytes( "DataPlkr" );
        out.writeInt( 0 );
        out.writeInt( 0 );
        out.writeShort( m_output.size() );
        int offset = 78 + 8 * m_output.size() + 2;
        for ( byte[] record : m_output )
        {
            out.writeInt( offset );
            out.writeByte( 0 );
            out.writeByte( 0 );
            out.write( record, 0, 2 );
            offset += record.length;
        }
        out.writeShort( 0 );
        for ( byte[] record : m_output )
        {
            out.write( record );
        }
        out.flush();
    }
}
