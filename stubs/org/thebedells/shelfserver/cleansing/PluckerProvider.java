// Stand-in for the host program's type of this name, which no registry serves.
package org.thebedells.shelfserver.cleansing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.thebedells.shelfserver.model.BookMetadataModel;
import org.xml.sax.InputSource;

/**
 * Supplies the documents that a Plucker encoder encodes; the host implements it.
 */
public interface PluckerProvider
{
    String getName();

    URI getRootUri();

    /**
     * Adds the documents to encode besides the root.
     */
    void populateQueue( List<URI> p_queue );

    boolean handlesExternalUrls();

    boolean shouldIncludeUri( URI p_uri, boolean p_image );

    boolean isUriPlainText( URI p_uri );

    InputStream getInputStreamForUri( URI p_uri ) throws IOException;

    String getCharEncodingForUri( URI p_uri );

    /**
     * @return the document as an InputSource, or null when it cannot be supplied
     */
    InputSource getInputSourceForUri( URI p_uri ) throws IOException;

    BookMetadataModel getBookMeta();
}
