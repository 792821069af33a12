/*
 * Holds validated bitmap dimensions and depth, and derives the row stride once at construction.
 */
package com.tallelin.palm.bitmap;

public class BitmapInfo {

    /**
     * Rounds a partial byte up, then pads to an even count. For bpp 4 and width 5 this gives 2
     * full bytes plus 1 for the odd pixel, 3 in all, padded to 4. For bpp 16 and width 3 it gives
     * 6.
     */
    private static int calculateBytesPerRow(int bpp, int width) {
        int bytesPerRow;
        if (bpp == 16) {
            bytesPerRow = width * 2;
        } else {
            int pixelsPerByte = 8 / bpp;
            bytesPerRow = width / pixelsPerByte + (width % pixelsPerByte > 0 ? 1 : 0);
        }
        // Ensure even byte width
        bytesPerRow += bytesPerRow % 2;
        return bytesPerRow;
    }

    private final int bpp;
    private final int bytesPerRow;
    private final int height;
    private final int width;

    public BitmapInfo(int width, int height, int bpp) {
	if (width < 1) {
	    throw new IllegalArgumentException("width cannot be < 1");
	}
	if (height < 1) {
	    throw new IllegalArgumentException("height cannot be < 1");
	}
	if (bpp != 1 && bpp != 2 && bpp != 4 && bpp != 8 && bpp != 16) {
	    throw new IllegalArgumentException("invalid bpp: " + bpp);
	}
	this.width = width;
	this.height = height;
	this.bpp = bpp;
	this.bytesPerRow = calculateBytesPerRow(bpp, width);
    }

	public int getBPP() {
	    return bpp;
	}
	
	public int getBytesPerRow() {
	    return bytesPerRow;
	}

	public int getHeight() {
	    return height;
	}
	
	/**
	 * Meaningful only for 1, 2, 4 and 8 bpp; integer division yields 0 for 16.
	 */
	public int getPixelsPerByte() {
		return 8 / bpp;
	}
	
	public int getWidth() {
	    return width;
	}

}
