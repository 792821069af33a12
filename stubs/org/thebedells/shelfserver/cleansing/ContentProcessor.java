// Stand-in for the host program's type of this name, which no registry serves.
package org.thebedells.shelfserver.cleansing;

import java.io.IOException;
import java.io.OutputStream;

import org.thebedells.shelfserver.model.BookMetadataModel;

/**
 * Something that writes a book to a stream.
 */
public interface ContentProcessor
{
    void process( OutputStream p_out ) throws IOException;

    BookMetadataModel getBookMeta();
}
