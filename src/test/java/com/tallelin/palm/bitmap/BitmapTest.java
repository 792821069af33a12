/*
 * Fixes the behaviour of the Palm bitmap writer. BitmapInfo's row padding and size checks are
 * tested, along with how BitmapOutput turns rows of RGB ints or RGB byte triples into 16-bit 565
 * pixels, 8-bit palette indexes or dithered 1-bit data. The last test pins the exact header bytes
 * Bitmap.write puts before the pixel data. Each test writes into m_out, which is new for every
 * test because JUnit makes a fresh instance per test method.
 */
package com.tallelin.palm.bitmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BitmapTest
{
    private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

    @Test
    void infoPadsRowsAndRejectsBadSizes()
    {
        // Rows are padded to an even byte count: 5 pixels at 4 bits is 20 bits, which is 3 bytes,
        // rounded up to 4; 9 pixels at 1 bit is 2 bytes; 3 pixels at 16 bits is 6 bytes.
        assertEquals( 4, new BitmapInfo( 5, 1, 4 ).getBytesPerRow() );
        assertEquals( 2, new BitmapInfo( 9, 1, 1 ).getBytesPerRow() );
        assertEquals( 6, new BitmapInfo( 3, 1, 16 ).getBytesPerRow() );
        assertThrows( IllegalArgumentException.class, () -> new BitmapInfo( 0, 1, 8 ) );
        assertThrows( IllegalArgumentException.class, () -> new BitmapInfo( 1, 0, 8 ) );
        // A width or height of zero, or a depth of 3 bits, is refused at construction.
        assertThrows( IllegalArgumentException.class, () -> new BitmapInfo( 1, 1, 3 ) );
    }

    @Test
    void writes16BitRowsAs565() throws IOException
    {
        BitmapOutput output = new BitmapOutput( m_out, new BitmapInfo( 2, 1, 16 ) );
        output.writeRow( new int[] { 0xFF8040, 0x00FF00 } );
        output.writeRow( new byte[] { (byte)0xFF, (byte)0x80, 0x40, 0, (byte)0xFF, 0 } );
        // Worked example for 0xFF8040: red 0xFF>>3 = 31, green 0x80>>2 = 32, blue 0x40>>3 = 8,
        // which gives 31<<11 | 32<<5 | 8 = 0xFC08, written high byte first. Pure green gives 63<<5
        // = 0x07E0. The byte-triple row repeats the same two colours and produces identical bytes.
        assertArrayEquals( new byte[] { (byte)0xFC, 0x08, 0x07, (byte)0xE0, (byte)0xFC, 0x08, 0x07, (byte)0xE0 }, m_out.toByteArray() );
        // getSize counts the bytes written so far: 2 rows of 4 bytes.
        assertEquals( 8, output.getSize() );
    }

    @Test
    void writes8BitRowsAsPaletteIndexes() throws IOException
    {
        BitmapOutput output = new BitmapOutput( m_out, new BitmapInfo( 2, 1, 8 ) );
        output.writeRow( new int[] { 0xFFFFFF, 0xFF0000 } );
        // white and red are entries 0 and 125 of the system palette
        assertArrayEquals( new byte[] { 0, 125 }, m_out.toByteArray() );
    }

    @Test
    void dithers1BitRowsOneRowLate() throws IOException
    {
        BitmapOutput output = new BitmapOutput( m_out, new BitmapInfo( 4, 2, 1 ) );
        byte[] grey = { (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80 };
        output.writeRow( grey );
        // Nothing is written after the first 1-bit row, because output trails input by one row.
        assertEquals( 0, m_out.size() );
        output.writeRow( grey );
        // mid grey alternates white and black; set bits are black, padding bits set
        assertEquals( 0x5F, m_out.toByteArray()[0] & 0xFF );
        assertEquals( 4, m_out.size() );
    }

    @Test
    void writesHeader() throws IOException
    {
        new Bitmap( new BitmapInfo( 3, 2, 16 ) ).write( m_out, new byte[] { 9, 9, 7 }, 1, 2 );
        // Only the slice of 2 bytes starting at offset 1, namely 9 and 7, follows the header.
        // Width 3 and height 2 appear as big-endian shorts at the start.
        assertArrayEquals( new byte[] { 0, 3, 0, 2, 0, 6, 0x04, 0, 16, 2, 0, 0, 0, 0, 0, 0, 5, 6, 5, 0, 0, 0, 0, 0, 9, 7 }, m_out.toByteArray() );
        m_out.reset();
        new Bitmap( new BitmapInfo( 3, 2, 8 ) ).write( m_out, new byte[0], 0, 0 );
        // With no data passed, only the header is written, and it is 8 bytes shorter than the
        // 16-bit one above.
        assertArrayEquals( new byte[] { 0, 3, 0, 2, 0, 4, 0, 0, 8, 2, 0, 0, 0, 0, 0, 0 }, m_out.toByteArray() );
    }
}
