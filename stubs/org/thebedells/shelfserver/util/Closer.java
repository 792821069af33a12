// Stand-in for the host program's type of this name, which no registry serves.
package org.thebedells.shelfserver.util;

import java.io.Closeable;
import java.io.IOException;

public class Closer
{
    /**
     * Closes the stream, if any, ignoring an IOException.
     */
    public static void close( Closeable p_closeable )
    {
        try
        {
            if ( p_closeable != null )
            {
                p_closeable.close();
            }
        }
        catch ( IOException ex )
        {
            // ignored
        }
    }
}
