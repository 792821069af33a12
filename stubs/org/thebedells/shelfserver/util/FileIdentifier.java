// Stand-in for the host program's type of this name, which no registry serves.
package org.thebedells.shelfserver.util;

import java.util.Arrays;
import java.util.List;

public class FileIdentifier
{
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList( "png", "gif", "jpg", "jpeg", "bmp" );

    /**
     * @return true for the extensions of the image files that javax.imageio reads, in any case
     */
    public static boolean isImageExtension( String p_ext )
    {
        return IMAGE_EXTENSIONS.contains( p_ext.toLowerCase() );
    }
}
