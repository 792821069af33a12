/*
 * Emits a bitmap record: a fixed big-endian header built from a BitmapInfo, followed unchanged by
 * the caller's already-encoded pixel bytes. Only the 16-bit depth alters the header, by setting
 * the direct-color flag and appending eight extra bytes.
 */
package com.tallelin.palm.bitmap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Bitmap {

	public static final int FLAG_DIRECT_COLOR = 0x400;

	public static final int FLAG_HAS_COLOR_TABLE = 0x4000;

	public static final int FLAG_COMPRESSED = 0x8000;

	public static final int FLAG_TRANSPARENCY = 0x2000;
	
    private final BitmapInfo info;
    
    public Bitmap(BitmapInfo info) {
	this.info = info;
    }
	
    public void write(OutputStream out, byte[] data, int offset, int length) throws IOException {
        int flags = 0;
        int bpp = info.getBPP();
        
        if (bpp == 16) {
        	flags |= FLAG_DIRECT_COLOR;
        }
        
        // Write out the header.
        DataOutputStream header = new DataOutputStream(out);
        // DataOutputStream writes each short high byte first. The base header is 16 bytes, or 24
        // for 16 bpp. The wrapper is not closed, so out stays open for the caller.
        header.writeShort(info.getWidth());
        header.writeShort(info.getHeight());
        header.writeShort(info.getBytesPerRow());
        header.writeShort(flags);
        header.writeByte(bpp);
        header.writeByte(2);
        header.writeShort(0);
        header.writeByte(0);
        header.writeByte(0);
        header.writeShort(0);
        
        if (bpp == 16) {
        	header.writeByte(5);
        	header.writeByte(6);
        	header.writeByte(5);
        	header.writeByte(0);
        	header.writeByte(0);
        	header.writeByte(0);
        	header.writeByte(0);
        	header.writeByte(0);
        }
        
        out.write(data, offset, length);
    }
    
}
