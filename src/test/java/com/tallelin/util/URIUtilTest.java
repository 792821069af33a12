/*
 * Tests that fixURI trims the string and percent-encodes what java.net.URI rejects, keeping valid
 * escapes and non-ASCII letters, and that removeAnchor drops only the fragment.
 */
package com.tallelin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

class URIUtilTest
{
    @Test
    void fixURIEncodesWhatURIRejects() throws Exception
    {
        String fixed = URIUtil.fixURI( "  dir/a b{1}|\"x\".html?q=1%20&p=100%#top " );
        // The valid %20 stays, the bare % becomes %25, and # is left unencoded so it still starts
        // the fragment.
        assertEquals( "dir/a%20b%7B1%7D%7C%22x%22.html?q=1%20&p=100%25#top", fixed );
        assertEquals( "top", new URI( fixed ).getFragment() );
        assertEquals( "caf\u00e9.html", URIUtil.fixURI( "caf\u00e9.html" ) );
    }

    @Test
    void removeAnchorDropsTheFragment() throws Exception
    {
        assertEquals( new URI( "file:/a/b%20c.html" ), URIUtil.removeAnchor( new URI( "file:/a/b%20c.html#part" ) ) );
        assertEquals( new URI( "b.html" ), URIUtil.removeAnchor( new URI( "b.html" ) ) );
    }
}
