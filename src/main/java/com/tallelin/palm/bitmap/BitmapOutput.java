/*
 * Converts image rows, pushed one at a time, into packed row bytes at a BitmapInfo's depth, writes
 * them to a stream and counts them in size. Depths 1, 2 and 4 take one intensity byte per pixel,
 * and 8 bpp takes RGB byte triples or packed 0xRRGGBB ints. Both are dithered by Floyd–Steinberg
 * error diffusion, while 16 bpp is packed directly. Because each dithered row pushes error into
 * the next, it waits in previousRow until its successor arrives, and y tells when the last row
 * flushes both.
 */
package com.tallelin.palm.bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes image rows as PalmOS bitmap data, dithering to the target depth.
 */
public class BitmapOutput {

    /**
     * Floyd–Steinberg weights for error passed to the right, lower-left, lower and lower-right
     * neighbours; together they sum to 1.
     */
    private static double BOTTOM = 5.0 / 16;
    private static double BOTTOM_LEFT = 3.0 / 16;
    private static double BOTTOM_RIGHT = 1.0 / 16;
    private static double RIGHT = 7.0 / 16;

    private static final int[] BPP1 = { 0x00, 0xFF };

    private static final int[] BPP2 = { 0x00, 0x55, 0xAA, 0xFF };

    private static final int[] BPP4 = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55,
	    0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF };

    /**
     * Palette channels are read in red, green, blue order from a class-path resource at class
     * load. An I/O failure aborts class initialisation with an Error.
     */
    private static int[] RED = new int[230];
    private static int[] GREEN = new int[230];
    private static int[] BLUE = new int[230];

    static {
	try {
	    InputStream in = BitmapOutput.class
		    .getResourceAsStream("system8bit.pal");
	    for (int i = 0; i < 230; i++) {
		RED[i] = in.read();
		GREEN[i] = in.read();
		BLUE[i] = in.read();
	    }
	    in.close();
	} catch (IOException e) {
	    throw new Error(e);
	}

    }
    private final BitmapInfo info;

    /**
     * Set only for 1, 2 and 4 bpp. Holds the level each quantised value stands for, which is used
     * to compute the dithering error.
     */
    private int[] grayscaleTable;
    private final OutputStream out;
    /**
     * Row awaiting output, already carrying error diffused from the row above; null before the
     * first row and after the last.
     */
    private int[] previousRow;

    private int size;

    /**
     * Rows received so far, compared with height minus one to detect the last row.
     */
    private int y;

    public BitmapOutput(OutputStream out, BitmapInfo info) {
	if (out == null) {
	    throw new NullPointerException("out cannot be null");
	}
	if (info == null) {
	    throw new NullPointerException("info cannot be null");
	}

	this.out = out;
	this.info = info;

	switch (info.getBPP()) {
	case 1:
	    this.grayscaleTable = BPP1;
	    break;
	case 2:
	    this.grayscaleTable = BPP2;
	    break;
	case 4:
	    this.grayscaleTable = BPP4;
	    break;
	}
    }

    /**
     * Linear search by squared RGB distance. Ties keep the lower index, and an exact match ends
     * the search early.
     */
    private int calculateNearestColorIndex(int red, int green, int blue) {
	int minDistance = Integer.MAX_VALUE;
	int index = 0;
	for (int colorIndex = 0; colorIndex < 230; colorIndex++) {
	    int redDistance = RED[colorIndex] - red;
	    int greenDistance = GREEN[colorIndex] - green;
	    int blueDistance = BLUE[colorIndex] - blue;
	    int distance = redDistance * redDistance + greenDistance
		    * greenDistance + blueDistance * blueDistance;
	    if (distance < minDistance) {
		minDistance = distance;
		index = colorIndex;
		if (distance == 0) {
		    break;
		}
	    }
	}
	return index;
    }

    private int clamp(int value) {
	if (value < 0) {
	    return 0;
	} else if (value > 255) {
	    return 255;
	}
	return value;
    }

    /**
     * Packs each RGB triple as 5-6-5 bits, high byte first. For example, R 0xFF, G 0x80, B 0x40
     * gives rg 0xF8 + 4 = 0xFC and gb 0 + 8 = 0x08. No even-width padding is added.
     */
    private byte[] convertTo16bpp(byte[] rgb) {
		byte[] result = new byte[(rgb.length / 3) * 2];
		int j = 0;
		for (int i = 0; i < rgb.length; i += 3) {
			int rg = (rgb[i] & 0xf8) + ((rgb[i + 1] & 0xe0) >>> 5);
			int gb = ((rgb[i + 1] & 0x1c) << 3) + ((rgb[i + 2] & 0xf8) >>> 3);
                        result[j] = (byte) (rg & 0xFF);
                        result[j + 1] = (byte) (gb & 0xFF);
			j += 2;
		}
		return result;
    }

    /**
     * Uses the same packing from 0xRRGGBB: 0xFF8040 gives 0xF800 | 0x400 | 8 = 0xFC08, written as
     * 0xFC then 0x08.
     */
    private byte[] convertTo16bpp(int[] data) {
		byte[] result = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			int r = (data[i] & 0xff0000) >> 19 << 11;
			int g = (data[i] & 0xff00) >> 10 << 5;
			int b = (data[i] & 0xff) >> 3;
			int rgb = r | g | b;
                        result[i * 2] = (byte) ((rgb >>> 8) & 0xFF);
                        result[i * 2 + 1] = (byte) (rgb & 0xFF);
		}
		return result;
    }

    /**
     * Maps each pixel to its nearest palette index and spreads the leftover error into later
     * pixels of row and into nextRow, modifying both arrays. The buffer is bytesPerRow long, so a
     * pad byte stays 0. With nextRow null, only the rightward share is spread.
     */
    private byte[] convertTo8bpp(int[] row, int[] nextRow) {
	int width = info.getWidth();

	byte[] data = new byte[info.getBytesPerRow()];
	int offset = 0;
	for (int x = 0; x < width; x++) {
	    int idx = x * 3;
	    int red = row[idx];
	    int green = row[idx + 1];
	    int blue = row[idx + 2];
	    int paletteIndex = calculateNearestColorIndex(red, green, blue);
	    int redDistance = red - RED[paletteIndex];
	    int greenDistance = green - GREEN[paletteIndex];
	    int blueDistance = blue - BLUE[paletteIndex];

	    if (x < width - 1) {
		row[idx + 3] = clamp((int) (row[idx + 3] + RIGHT * redDistance));
		row[idx + 4] = clamp((int) (row[idx + 4] + RIGHT
			* greenDistance));
		row[idx + 5] = clamp((int) (row[idx + 5] + RIGHT * blueDistance));
	    }
	    if (nextRow != null) {
		if (x > 0) {
		    nextRow[idx - 3] = clamp((int) (nextRow[idx - 3] + BOTTOM_LEFT
			    * redDistance));
		    nextRow[idx - 2] = clamp((int) (nextRow[idx - 2] + BOTTOM_LEFT
			    * greenDistance));
		    nextRow[idx - 1] = clamp((int) (nextRow[idx - 1] + BOTTOM_LEFT
			    * blueDistance));
		}

		nextRow[idx] = clamp((int) (nextRow[idx] + BOTTOM * redDistance));
		nextRow[idx + 1] = clamp((int) (nextRow[idx + 1] + BOTTOM
			* greenDistance));
		nextRow[idx + 2] = clamp((int) (nextRow[idx + 2] + BOTTOM
			* blueDistance));
		if (x < width - 1) {
		    nextRow[idx + 3] = clamp((int) (nextRow[idx + 3] + BOTTOM_RIGHT
			    * redDistance));
		    nextRow[idx + 4] = clamp((int) (nextRow[idx + 4] + BOTTOM_RIGHT
			    * greenDistance));
		    nextRow[idx + 5] = clamp((int) (nextRow[idx + 5] + BOTTOM_RIGHT
			    * blueDistance));
		}
	    }

	    data[offset++] = (byte) (paletteIndex & 0xFF);
	}
	return data;
    }

    /**
     * Keeps the top bpp bits of each intensity and packs pixelsPerByte of them per byte, first
     * pixel in the high bits. Error added to neighbours is not clamped until each value is read.
     * Each byte is inverted, so for bpp 2 and width 5 the second byte's six zero fill bits become
     * ones.
     */
    private byte[] convertToGrayscale(int[] row, int[] nextRow) {
	int width = info.getWidth();

	byte[] data = new byte[info.getBytesPerRow()];

	int offset = 0;
	int bpp = info.getBPP();
	int x = 0;
	while (x < width) {
	    int pixel = 0;
	    int n = info.getPixelsPerByte();
	    
	    for (int i = 0; i < n; i++) {
		pixel <<= bpp;
		if (x < width) {
		    int intensity = clamp(row[x]);
		    int p = intensity >> (8 - bpp);
		    pixel |= p;
		    int distance = intensity - this.grayscaleTable[p];

		    if (x < width - 1) {
			row[x + 1] = (int) (row[x + 1] + RIGHT * distance);
		    }
		    if (nextRow != null) {
			if (x > 0) {
			    nextRow[x - 1] = (int) (nextRow[x - 1] + BOTTOM_LEFT
				    * distance);
			}
			nextRow[x] = (int) (nextRow[x] + BOTTOM * distance);
			if (x < width - 1) {
			    nextRow[x + 1] = (int) (nextRow[x + 1] + BOTTOM_RIGHT
				    * distance);
			}
		    }
		    x++;
		}
	    }
	    
	    data[offset++] = (byte) ~(pixel & 0xff);
	}

	return data;
    }

    public int getSize() {
	return size;
    }

    private int[] toIntArray(byte[] data) {
	int[] array = new int[data.length];
	for (int i = 0; i < data.length; i++) {
	    array[i] = data[i] & 0xff;
	}
	return array;
    }

    /**
     * All output goes through here, so size always equals the bytes written.
     */
    private void writeData(byte[] data) throws IOException {
	out.write(data);
	size += data.length;
    }

    /**
     * Emits nothing for the first row of a taller image, then the previous row on each call, and
     * two rows on the last call. With a height of 1, the single row is written at once with no
     * next row.
     */
    public void writeRow(byte[] data) throws IOException {

	switch (info.getBPP()) {
	case 1:
	case 2:
	case 4:
	    int[] row = toIntArray(data);
	    if (y < info.getHeight() - 1) {
		if (previousRow != null) {
		    writeData(convertToGrayscale(previousRow, row));
		}
		previousRow = row;
	    } else {
		if (previousRow != null) {
		    writeData(convertToGrayscale(previousRow, row));
		}
		writeData(convertToGrayscale(row, null));
		previousRow = null;
	    }
	    break;
	case 8:
	    row = toIntArray(data);
	    if (y < info.getHeight() - 1) {
		if (previousRow != null) {
		    writeData(convertTo8bpp(previousRow, row));
		}
		previousRow = row;
	    } else {
		if (previousRow != null) {
		    writeData(convertTo8bpp(previousRow, row));
		}
		writeData(convertTo8bpp(row, null));
		previousRow = null;
	    }
	    break;
	case 16:
		writeData(convertTo16bpp(data));
	    break;

	default:
	    assert false;
	}

	y++;
    }

    /**
     * Handles 8 and 16 bpp. Packed pixels are split into channel triples so that the same
     * buffering and dithering as the byte overload applies.
     */
    public void writeRow(int[] data) throws IOException {
	int[] row;
	switch (info.getBPP()) {
	case 8:
	    row = new int[data.length * 3];
	    for (int x = 0; x < data.length; x++) {
		row[x * 3] = (data[x] >> 16) & 0xff;
		row[x * 3 + 1] = (data[x] >> 8) & 0xff;
		row[x * 3 + 2] = data[x] & 0xff;
	    }
	    if (y < info.getHeight() - 1) {
		if (previousRow != null) {
		    writeData(convertTo8bpp(previousRow, row));
		}
		previousRow = row;
	    } else {
		if (previousRow != null) {
		    writeData(convertTo8bpp(previousRow, row));
		}
		writeData(convertTo8bpp(row, null));
		previousRow = null;
	    }
	    break;
	case 16:
		writeData(convertTo16bpp(data));
		break;
	default:
	}

	y++;
    }
}
