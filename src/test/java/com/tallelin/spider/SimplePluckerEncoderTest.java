/*
 * Runs the encoder end to end through FolderPluckerProvider, the same way the example program
 * does. Each test writes HTML, text or PNG files into a JUnit temporary folder and encodes
 * starting from one of them into a byte array. It then reads the result back with PdbReader to
 * check record types, uids, rendered text, bookmarks and bitmap sizes. Record types are compared
 * as PdbReader reports them, with compressed types already folded into their uncompressed numbers.
 */
package com.tallelin.spider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallelin.example.FolderPluckerProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thebedells.shelfserver.model.BookMetadataModel;

/**
 * The encoder's jobs, run as the example runs them, over files in a folder.
 */
class SimplePluckerEncoderTest
{
    /**
     * JUnit fills this with a new empty folder for each test.
     */
    @TempDir
    Path m_dir;

    private void write( String p_name, String p_text ) throws IOException
    {
        Files.writeString( m_dir.resolve( p_name ), p_text );
    }

    private void image( String p_name, int p_width, int p_height ) throws IOException
    {
        ImageIO.write( new BufferedImage( p_width, p_height, BufferedImage.TYPE_INT_RGB ), "png", m_dir.resolve( p_name ).toFile() );
    }

    private SimplePluckerEncoder encoder( String p_root )
    {
        File root = m_dir.resolve( p_root ).toFile();
        // An empty list of extra files means only pages reachable from the root are crawled. The
        // fixed title and author are checked in encodesLinkedPages.
        return new SimplePluckerEncoder( new FolderPluckerProvider( root, Collections.<String> emptyList(), new BookMetadataModel( "My Book", "A. Writer" ) ) );
    }

    private PdbReader encode( SimplePluckerEncoder p_encoder ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p_encoder.process( out );
        return new PdbReader( out.toByteArray() );
    }

    private static int[] bitmapSize( PdbReader p_pdb, int p_uid )
    {
        ByteBuffer bitmap = p_pdb.data.get( p_uid );
        // Reads the width and height from the first two big-endian shorts of the bitmap record.
        return new int[] { bitmap.getShort( 0 ), bitmap.getShort( 2 ) };
    }

    @Test
    void encodesLinkedPages() throws IOException
    {
        write( "index.html", "<p>Go <a href='second.html'>on</a>, <a href='http://example.com/'>web</a> <a href='mailto:a@b.c'>mail</a></p>" );
        write( "second.html", "<html><head><title>T</title></head><body><p>Second   page</p></body></html>" );
        PdbReader pdb = encode( encoder( "index.html" ) );

        int root = pdb.uidOf( "/index.html" );
        int second = pdb.uidOf( "/second.html" );
        // Only the two local pages become text records, with the root first; the http: and mailto:
        // targets are not fetched.
        assertEquals( Arrays.asList( root, second ), pdb.uidsOfType( 0 ) );
        // Index entry 0 points at the root page's uid.
        assertEquals( root, pdb.index.get( 0 ) );
        // The local link is rendered as a link to the second page's uid.
        assertTrue( pdb.text( root ).startsWith( "Go <a " + second + ">on</a>, <a " ), pdb.text( root ) );
        // Runs of spaces collapse to one ("Second   page" gives "Second page"), and the head's
        // title adds no text.
        assertEquals( "Second page|", pdb.text( second ) );
        List<String> urls = pdb.urls();
        // Unfetched targets still get URL-list entries, placed after the fetched pages, so their
        // uids are higher than the second page's.
        assertTrue( urls.indexOf( "http://example.com/" ) > second && urls.indexOf( "mailto: <not handled>" ) > second, urls.toString() );
        // The record that index key 4 points at carries the title and author.
        String metadata = new String( pdb.data.get( pdb.index.get( 4 ) ).array() );
        assertTrue( metadata.contains( "My Book" ) && metadata.contains( "A. Writer" ) );
    }

    @Test
    void encodesPlainText() throws IOException
    {
        // 2000 filler lines of 22 characters add about 44000 characters, which forces the text to
        // be split into several records.
        write( "notes.txt", "Notes\n\nsee http://example.org/x here\n" + "a line of filler text\n".repeat( 2000 ) );
        PdbReader pdb = encode( encoder( "notes.txt" ) );

        List<Integer> pieces = pdb.uidsOfType( 0 );
        String text = pdb.text( pieces.get( 0 ) );
        int pseudo = pdb.urls().indexOf( "http://example.org/x" ) + 1;
        // The blank line ends a paragraph (shown as '|'), while single newlines stay as new lines.
        // The bare URL in the text becomes a link to its URL-list uid, which is its index plus 1.
        assertTrue( text.startsWith( "Notes\n|see <a " + pseudo + ">http://example.org/x</a> here\na line" ), text.substring( 0, 60 ) );
        // The flags byte is 1 on the first piece and 0 on the last.
        assertEquals( 1, pdb.headers.get( pieces.get( 0 ) )[2] );
        assertEquals( 0, pdb.headers.get( pieces.get( pieces.size() - 1 ) )[2] );
        assertTrue( pieces.size() > 1 );
    }

    @Test
    void encodesImages() throws IOException
    {
        write( "index.html", "<p><img src='wide.png'><img src='tall.png'></p>" );
        image( "wide.png", 600, 100 );
        image( "tall.png", 200, 400 );
        PdbReader pdb = encode( encoder( "index.html" ) );

        int wide = pdb.uidOf( "/wide.png" );
        int alternate = pdb.uidOf( "/wide.png.alternate" );
        int tall = pdb.uidOf( "/tall.png" );
        // The wide image is shown through its alternate record together with the inline version,
        // while the tall image is referenced directly.
        assertEquals( "<img " + alternate + " " + wide + "><img " + tall + ">|", pdb.text( pdb.uidOf( "/index.html" ) ) );
        // The inline copy of the 600x100 image is scaled to 300x50, which halves it and keeps the
        // aspect ratio.
        assertEquals( Arrays.toString( new int[] { 300, 50 } ), Arrays.toString( bitmapSize( pdb, wide ) ) );
        // Each row lists the composite uid, the width shared by all its parts, then each part's
        // height. The 600x100 alternate is split into strips of 50 and 50, and the 200x400 image
        // into 150, 150 and 100.
        int[][] composites = { { alternate, 600, 50, 50 }, { tall, 200, 150, 150, 100 } };
        for ( int[] composite : composites )
        {
            ByteBuffer record = pdb.data.get( composite[0] );
            assertEquals( 15, pdb.headers.get( composite[0] )[1] );
            // The part count is the row length minus the uid and width entries.
            assertEquals( composite.length - 2, record.getShort( 2 ) );
            for ( int i = 2; i < composite.length; i++ )
            {
                // Part uids follow as shorts from offset 4 on.
                int[] size = bitmapSize( pdb, record.getShort( 2 * i ) );
                assertEquals( Arrays.toString( new int[] { composite[1], composite[i] } ), Arrays.toString( size ) );
            }
        }
    }

    @Test
    void spiderDepthLimitsPagesAndImages() throws IOException
    {
        write( "index.html", "<p><a href='second.html'>on</a><img src='small.png'></p>" );
        write( "second.html", "<p>Second</p>" );
        image( "small.png", 20, 10 );
        SimplePluckerEncoder shallow = encoder( "index.html" );
        shallow.setSpiderDepth( SpiderDepthEnum.SHALLOW );
        PdbReader pdb = encode( shallow );
        // At SHALLOW the linked page is left out, but the root page's image is still included.
        assertEquals( 1, pdb.uidsOfType( 0 ).size() );
        assertEquals( 1, pdb.uidsOfType( 2 ).size() );

        SimplePluckerEncoder none = encoder( "index.html" );
        none.setSpiderDepth( SpiderDepthEnum.NONE );
        pdb = encode( none );
        assertEquals( 1, pdb.uidsOfType( 0 ).size() );
        // At NONE no images are included, and the image reference is removed from the text as
        // well.
        assertEquals( 0, pdb.uidsOfType( 2 ).size() );
        assertFalse( pdb.text( pdb.uidsOfType( 0 ).get( 0 ) ).contains( "<img" ) );
    }

    @Test
    void chapterTagsGiveTableOfContents() throws IOException
    {
        // The h2 contains a newline and spaces, which checks whitespace collapsing in bookmark
        // names.
        write( "index.html", "<h1>One</h1><p>text</p><h2>Two\n  part</h2><p>more</p>" );
        SimplePluckerEncoder encoder = encoder( "index.html" );
        encoder.setChapterSplitTags( Arrays.asList( "h1", "h2" ) );
        encoder.setIncludeToC( true );
        PdbReader pdb = encode( encoder );

        int root = pdb.uidOf( "/index.html" );
        ByteBuffer bookmarks = pdb.data.get( pdb.uidsOfType( 8 ).get( 0 ) );
        // Names start at offset 4 and run up to the target table; the short at offset 2 minus 8
        // gives the table's start. Here the names take 15 bytes, so places is 19.
        int places = bookmarks.getShort( 2 ) - 8;
        assertEquals( 2, bookmarks.getShort( 0 ) );
        // The newline and spaces in the h2 collapse to "Two part"; the h2 name is prefixed with
        // two spaces and the h1 name is not.
        assertEquals( "One\0  Two part\0", new String( bookmarks.array(), 4, places - 4 ) );
        // "One" points at paragraph 0 of the root and "Two part" at paragraph 2, matching the
        // paragraph order checked on the next line.
        assertEquals( Arrays.asList( root, 0, root, 2 ), Arrays.asList( (int)bookmarks.getShort( places ), (int)bookmarks.getShort( places + 2 ),
                (int)bookmarks.getShort( places + 4 ), (int)bookmarks.getShort( places + 6 ) ) );
        // Each heading becomes a paragraph of its own.
        assertEquals( "One|text|Two part|more|", pdb.text( root ) );
    }

    @Test
    void givesUriRelativeToRoot()
    {
        SimplePluckerEncoder encoder = encoder( "index.html" );
        String root = m_dir.toUri().toString().replace( "file:///", "file:/" );
        assertEquals( "sub/page.html", encoder.getUriRelativeToRoot( root.replace( "file:/", "file:///" ) + "sub/page.html" ) );
        // A URI outside the root folder is returned whole, in the single-slash form.
        assertEquals( "file:/elsewhere/page.html", encoder.getUriRelativeToRoot( "file:///elsewhere/page.html" ) );
    }
}
