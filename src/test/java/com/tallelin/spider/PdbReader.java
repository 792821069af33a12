package com.tallelin.spider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

/**
 * Reads a written Plucker file back for the tests: each record's type, flags and data by uid, and
 * the text records rendered with their functions as tags.
 */
class PdbReader
{
    final Map<Integer, Integer> index = new HashMap<Integer, Integer>();

    final Map<Integer, int[]> headers = new TreeMap<Integer, int[]>();

    final Map<Integer, ByteBuffer> data = new TreeMap<Integer, ByteBuffer>();

    PdbReader( byte[] p_file ) throws IOException
    {
        ByteBuffer file = ByteBuffer.wrap( p_file );
        // Palm database header: record count at 76, then an 8-byte entry per record starting at
        // 78, each beginning with the record's file offset.
        int count = file.getShort( 76 );
        for ( int i = 0; i < count; i++ )
        {
            int start = file.getInt( 78 + 8 * i );
            // A record runs to the next record's start; the last one runs to the end of the file.
            int end = i + 1 < count ? file.getInt( 86 + 8 * i ) : p_file.length;
            ByteBuffer record = ByteBuffer.wrap( Arrays.copyOfRange( p_file, start, end ) );
            if ( i == 0 )
            {
                for ( int k = 0; k < record.getShort( 4 ); k++ )
                {
                    index.put( (int)record.getShort( 6 + 4 * k ), (int)record.getShort( 8 + 4 * k ) );
                }
                continue;
            }
            // Each record starts with an 8-byte header: uid at 0, paragraph count at 2, type at 6,
            // flags at 7.
            int type = record.get( 6 );
            byte[] body = Arrays.copyOfRange( p_file, start + 8, end );
            if ( type == 1 || type == 3 || type == 7 )
            {
                // Types 1, 3 and 7 are zlib-compressed. They are inflated and stored under the
                // type one lower, so the tests ask only for 0, 2 and 6.
                body = new InflaterInputStream( new ByteArrayInputStream( body ) ).readAllBytes();
                type--;
            }
            // Holds { paragraph count, type, flags }.
            headers.put( (int)record.getShort( 0 ), new int[] { record.getShort( 2 ), type, record.get( 7 ) } );
            data.put( (int)record.getShort( 0 ), ByteBuffer.wrap( body ) );
        }
    }

    List<Integer> uidsOfType( int p_type )
    {
        List<Integer> uids = new ArrayList<Integer>();
        headers.forEach( ( uid, header ) -> {
            if ( header[1] == p_type )
            {
                uids.add( uid );
            }
        } );
        return uids;
    }

    /**
     * The URL list of the URL records: the n-th is the URL of uid n + 1.
     */
    List<String> urls()
    {
        StringBuilder urls = new StringBuilder();
        for ( int uid : uidsOfType( 6 ) )
        {
            urls.append( new String( data.get( uid ).array(), StandardCharsets.UTF_8 ) );
        }
        // The -1 limit keeps trailing empty strings, so list position n stays the URL of uid n +
        // 1.
        return Arrays.asList( urls.toString().split( "\0", -1 ) );
    }

    int uidOf( String p_urlEnd )
    {
        List<String> urls = urls();
        for ( int i = 0; i < urls.size(); i++ )
        {
            if ( urls.get( i ).endsWith( p_urlEnd ) )
            {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The text record's paragraphs, each followed by '|'. Functions show as tags: links as
     * {@code <a uid>} or {@code <a uid#paragraph>} to {@code </a>}, images as {@code <img uid>} or
     * {@code <img alternate uid>}, new lines as '\n'; colours are left out.
     */
    String text( int p_uid )
    {
        ByteBuffer text = data.get( p_uid );
        // The table has 4 bytes per paragraph, the first short being the paragraph's size. With 3
        // paragraphs the text starts at byte 12.
        int position = 4 * headers.get( p_uid )[0];
        StringBuilder out = new StringBuilder();
        for ( int p = 0; p < headers.get( p_uid )[0]; p++ )
        {
            for ( int end = position + text.getShort( 4 * p ); position < end; )
            {
                int c = text.get( position++ );
                if ( c != 0 )
                {
                    out.append( (char)( c & 0xff ) );
                    continue;
                }
                // After a zero byte comes a function code whose low 3 bits give the length of its
                // arguments.
                int code = text.get( position++ );
                int[] args = new int[( code & 7 ) / 2];
                // Arguments of code 0x53 are skipped: colours are left out.
                for ( int i = 0; i < args.length && code != 0x53; i++ )
                {
                    args[i] = text.getShort( position + 2 * i );
                }
                // Advances past the arguments even when none were read.
                position += code & 7;
                out.append( code == 0x0A ? "<a " + args[0] + ">" : code == 0x0C ? "<a " + args[0] + "#" + args[1] + ">"
                        : code == 0x08 ? "</a>" : code == 0x1A ? "<img " + args[0] + ">"
                        : code == 0x5C ? "<img " + args[0] + " " + args[1] + ">" : code == 0x38 ? "\n" : "" );
            }
            out.append( '|' );
        }
        return out.toString();
    }
}
