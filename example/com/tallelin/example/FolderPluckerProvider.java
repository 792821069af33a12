/*
 * Feeds a SimplePluckerEncoder with files from local disk. The root file's URI starts the crawl,
 * and the extra files named on the command line are queued up front. A URI is let in when it maps
 * to an existing regular file, while other schemes and non-file targets are refused. main reads
 * the arguments, builds this provider and the encoder, applies the optional depth and chapter
 * tags, then streams the encoded book into the output file. Every input is read as UTF-8, and
 * paths ending in ".txt" are reported as plain text.
 */
package com.tallelin.example;

import com.tallelin.spider.SimplePluckerEncoder;
import com.tallelin.spider.SpiderDepthEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.thebedells.shelfserver.cleansing.PluckerProvider;
import org.thebedells.shelfserver.model.BookMetadataModel;
import org.xml.sax.InputSource;

/**
 * Does the host program's part: supplies the files of a folder to SimplePluckerEncoder and
 * writes the Plucker document.
 */
public class FolderPluckerProvider implements PluckerProvider
{
    private final File m_root;

    private final List<String> m_otherFiles;

    private final BookMetadataModel m_bookMeta;

    public FolderPluckerProvider( File p_root, List<String> p_otherFiles, BookMetadataModel p_bookMeta )
    {
        // Made absolute so that getRootUri gives a complete file URI even when a relative path is
        // passed on the command line.
        m_root = p_root.getAbsoluteFile();
        m_otherFiles = p_otherFiles;
        m_bookMeta = p_bookMeta;
    }

    public static void main( String[] p_args ) throws IOException
    {
        if ( p_args.length < 4 )
        {
            System.err.println( "Usage: FolderPluckerProvider <root file> <output .pdb> <title> <author> [DEEP|SHALLOW|NONE] [chapter tags, e.g. h1,h2] [other files...]" );
            System.exit( 2 );
        }
        // Arguments from index 6 on are the extra files. Math.min keeps the sublist start in
        // range, so with 4, 5 or 6 arguments the list is empty; for example, with 5 arguments the
        // result is subList(5, 5).
        List<String> otherFiles = Arrays.asList( p_args ).subList( Math.min( 6, p_args.length ), p_args.length );
        FolderPluckerProvider provider = new FolderPluckerProvider( new File( p_args[0] ), otherFiles, new BookMetadataModel( p_args[2], p_args[3] ) );
        SimplePluckerEncoder encoder = new SimplePluckerEncoder( provider );
        if ( p_args.length > 4 )
        {
            // The depth name is matched case-insensitively, so "shallow" works; an unknown name
            // makes valueOf throw IllegalArgumentException.
            encoder.setSpiderDepth( SpiderDepthEnum.valueOf( p_args[4].toUpperCase() ) );
        }
        if ( p_args.length > 5 )
        {
            // Giving chapter tags also turns on the table of contents; there is no separate
            // argument for it.
            encoder.setChapterSplitTags( Arrays.asList( p_args[5].split( "," ) ) );
            encoder.setIncludeToC( true );
        }
        // try-with-resources closes the output file even when process throws, though a partly
        // written file is left behind.
        try ( OutputStream out = new FileOutputStream( p_args[1] ) )
        {
            encoder.process( out );
        }
        System.out.println( "Wrote " + p_args[1] + " (" + new File( p_args[1] ).length() + " bytes)" );
    }

    /**
     * Returns null instead of throwing for URIs that java.io.File cannot represent, such as http:
     * or mailto: URIs or file URIs with a query or fragment. Callers test for that null.
     */
    private static File toFile( URI p_uri )
    {
        try
        {
            return new File( p_uri );
        }
        catch ( IllegalArgumentException ex )
        {
            return null;
        }
    }

    public String getName()
    {
        // Drops only the last extension: "book.v2.html" gives "book.v2", and a name with no dot
        // stays as it is.
        return m_root.getName().replaceFirst( "\\.[^.]*$", "" );
    }

    public URI getRootUri()
    {
        return m_root.toURI();
    }

    public void populateQueue( List<URI> p_queue )
    {
        for ( String file : m_otherFiles )
        {
            // Each path is resolved against the working directory, not against the root file's
            // folder.
            p_queue.add( new File( file ).getAbsoluteFile().toURI() );
        }
    }

    public boolean handlesExternalUrls()
    {
        return false;
    }

    public boolean shouldIncludeUri( URI p_uri, boolean p_image )
    {
        File file = toFile( p_uri );
        // False for non-file URIs (toFile gives null), for directories and for paths that do not
        // exist.
        return file != null && file.isFile();
    }

    public boolean isUriPlainText( URI p_uri )
    {
        // The suffix check is case-sensitive, so "NOTES.TXT" is parsed as HTML. Opaque URIs such
        // as mailto: have a null path and give false.
        return p_uri.getPath() != null && p_uri.getPath().endsWith( ".txt" );
    }

    public InputStream getInputStreamForUri( URI p_uri ) throws IOException
    {
        // Reached from getInputSourceForUri only after shouldIncludeUri has confirmed the URI
        // names a regular file.
        return new FileInputStream( toFile( p_uri ) );
    }

    public String getCharEncodingForUri( URI p_uri )
    {
        return "UTF-8";
    }

    public InputSource getInputSourceForUri( URI p_uri ) throws IOException
    {
        // A URI outside the local files gives null rather than an exception, so the caller has
        // nothing to parse for it.
        if ( !shouldIncludeUri( p_uri, false ) )
        {
            return null;
        }
        InputSource source = new InputSource( getInputStreamForUri( p_uri ) );
        source.setEncoding( getCharEncodingForUri( p_uri ) );
        return source;
    }

    public BookMetadataModel getBookMeta()
    {
        return m_bookMeta;
    }
}
