package com.tallelin.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channel;

/**
 * Utility methods for I/O operations, such as closing or copying file or
 * streams.
 */
public class IOUtil {

    /**
     * Close an InputStream, ignoring any exceptions.
     */
    public static void close(InputStream in) {
	try {
	    if (in != null) {
		in.close();
	    }
	} catch (IOException e) {
	    // Ignore.
	}
    }
    
    /**
     * Close an OutputStream, ignoring any exceptions.
     */
    public static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // Ignore.
        }
    }

    /**
     * Close a RandomAccessFile, ignoring any exceptions.
     */
    public static void close(RandomAccessFile file) {
	try {
	    if (file != null) {
		file.close();
	    }
	} catch (IOException e) {
	    // Ignore.
	}
    }

    /**
     * Close a Channel, ignoring any exceptions.
     */
    public static void close(Channel channel) {
	try {
	    if (channel != null) {
		channel.close();
	    }
	} catch (IOException e) {
	    // Ignore.
	}
    }
    
    /**
     * Close a Reader, ignoring any exceptions.
     */
    public static void close(Reader in) {
	try {
	    if (in != null) {
		in.close();
	    }
	} catch (IOException e) {
	    // Ignore.
	}
    }
    
    /**
     * Close a Writer, ignoring any exceptions.
     */
    public static void close(Writer out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // Ignore.
        }
    }
    
    /**
     * Copies until end of stream. Neither stream is closed, which stays the caller's job.
     */
    public static void transfer(InputStream in, OutputStream out, int bufferSize) throws IOException {
	byte[] buf = new byte[bufferSize];
	int bytesRead;
	while ((bytesRead = in.read(buf)) != -1) {
	    out.write(buf, 0, bytesRead);
	}
    }
    
    /**
     * Copies exactly length bytes, reading at most bufferSize per call. For example, length 10000
     * with bufferSize 8192 takes reads of 8192 and then 1808. An input that ends first throws an
     * EOFException.
     */
    public static void transfer(InputStream in, OutputStream out,
	    int bufferSize, int length) throws IOException {

	byte[] buf = new byte[bufferSize];
	int bytesRead;
	int remaining = length;
	while (remaining > 0) {
	    // The request is capped at remaining so no byte past length is consumed from the input.
	    bytesRead = in.read(buf, 0, remaining > buf.length ? buf.length : remaining);
	    if (bytesRead == -1) {
		throw new EOFException("Input ended " + remaining + " bytes before the length asked");
	    }
	    out.write(buf, 0, bytesRead);
	    remaining -= bytesRead;
	}
    }

    /**
     * Copies bytes from an input file to an output file. A backup of the
     * destination file is made so it can be restored if an exception occurs
     * while copying.
     * <p>
     * The destination directory must already exist.
     * 
     * @param srcFile the source file
     * @param destFile the destination file
     * 
     * @throws IOException if an I/O error occurs while copying
     */
    public static void safeCopyFile(File srcFile, File destFile) throws IOException {
	// Stays null when the destination did not exist, and then there is nothing to restore after a
	// failed copy.
	File tempFile = null;
	try {
	    // First backup destination file, if exists.
	    if (destFile.exists()) {
		tempFile = File.createTempFile("IOUtil-copy", "");
		// deleteOnExit covers early exits; the outer finally deletes the backup after every copy
		// attempt, whether it succeeds or fails.
		tempFile.deleteOnExit();
		FileInputStream destIn = null;
		FileOutputStream tempOut = null;
		try {
		    destIn = new FileInputStream(destFile);
		    tempOut = new FileOutputStream(tempFile);
		    transfer(destIn, tempOut, 8192);
		} catch (IOException e) {
		    throw new IOException("Exception backing up destination file: "
			    + e.getMessage());
		} finally {
		    close(destIn);
		    close(tempOut);
		}
	    }

	    // Now copy source file to destination file.
	    FileInputStream srcIn = null;
	    FileOutputStream destOut = null;
	    try {
		srcIn = new FileInputStream(srcFile);
		destOut = new FileOutputStream(destFile);
		transfer(srcIn, destOut, 8192);
	    } catch (IOException e) {
		// Both streams are closed before the restore so the destination can be reopened for
		// writing. Closing them again in finally is harmless because close ignores null and
		// already closed streams.
		close(srcIn);
		close(destOut);

		// First restore destination file.
		if (tempFile != null) {
		    FileInputStream tempIn = null;
		    try {
			tempIn = new FileInputStream(tempFile);
			destOut = new FileOutputStream(destFile);
			transfer(tempIn, destOut, 8192);
		    } catch (IOException e2) {
			// If the restore fails, this exception replaces the original copy error and the
			// destination may be left partly written.
			throw new IOException(
				"Exception restoring destination file: "
					+ e2.getMessage());
		    } finally {
			close(tempIn);
			close(destOut);
		    }
		}

		throw new IOException("Exception copying source file to destination file: "
			+ e.getMessage());
	    } finally {
		close(srcIn);
		close(destOut);
	    }
	} finally {
	    if (tempFile != null) {
		tempFile.delete();
	    }
	}
    }


    /**
     * Private to prevent instantiation.
     */
    private IOUtil() {
    }

}
