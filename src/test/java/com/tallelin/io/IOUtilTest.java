/*
 * Tests two IOUtil helpers using in-memory streams and a JUnit temporary folder. transfer must
 * copy exactly the byte count asked for and fail when the input ends early. safeCopyFile must
 * leave the destination's old content in place when the copy fails, then replace it when the copy
 * succeeds.
 */
package com.tallelin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest
{
    @Test
    void transfersExactlyTheLengthAsked() throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 } );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With 12 bytes available and 10 asked for, bytes 1 to 10 are copied and 2 stay unread, so
        // transfer stops at the length instead of draining the input.
        IOUtil.transfer( in, out, 4, 10 );
        assertArrayEquals( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, out.toByteArray() );
        assertEquals( 2, in.available() );

        // An input that ends before the length is an I/O error.
        assertThrows( EOFException.class, () -> IOUtil.transfer( new ByteArrayInputStream( new byte[3] ), new ByteArrayOutputStream(), 4, 10 ) );
    }

    @Test
    void safeCopyFileCopiesAndRestoresDestinationOnFailure( @TempDir Path p_dir ) throws IOException
    {
        File dest = p_dir.resolve( "dest" ).toFile();
        Files.writeString( dest.toPath(), "old" );
        // Opens, then fails on its first read, after the destination is opened for writing.
        File failing = new File( "/proc/self/mem" );
        assertThrows( IOException.class, () -> IOUtil.safeCopyFile( failing, dest ) );
        // The destination is checked after the failure to prove it was restored, not truncated.
        assertEquals( "old", Files.readString( dest.toPath() ) );

        File src = p_dir.resolve( "src" ).toFile();
        Files.writeString( src.toPath(), "new" );
        // The same destination is used again, so this covers overwriting an existing file on
        // success.
        IOUtil.safeCopyFile( src, dest );
        assertEquals( "new", Files.readString( dest.toPath() ) );
    }
}
