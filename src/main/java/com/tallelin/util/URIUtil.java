package com.tallelin.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the URIs found in documents.
 */
public class URIUtil {

    /**
     * ASCII characters that java.net.URI accepts as they are, besides letters and digits; '%' is
     * accepted only when it starts an escape.
     */
    private static final String LEGAL = "-_.!~*'();/?:@&=+$,#[]";

    /**
     * Makes a raw attribute value parseable by java.net.URI: trimmed, and each character that URI
     * rejects (such as a space) percent-encoded as UTF-8.
     */
    public static String fixURI(String uri) {
	String s = uri.trim();
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // An escape needs two hex digits after the '%'. A lone "%" or "%zz" is re-encoded as
	    // "%25".
	    boolean escape = c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2));
	    // Non-ASCII characters are kept unless they are control or space characters; ASCII is kept
	    // only if listed, alphanumeric or part of an escape.
	    if (c < 0x80 ? (Character.isLetterOrDigit(c) || LEGAL.indexOf(c) >= 0 || escape)
		    : !(Character.isISOControl(c) || Character.isSpaceChar(c))) {
		sb.append(c);
	    } else {
		// One escape per UTF-8 byte: a space gives "%20", "é" gives "%C3%A9".
		for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
		    sb.append(String.format("%%%02X", b & 0xff));
		}
	    }
	}
	return sb.toString();
    }

    private static boolean isHex(char c) {
	// Character.digit also accepts non-ASCII digits, which URI would reject in an escape.
	return Character.digit(c, 16) >= 0 && c < 0x80;
    }

    /**
     * Returns the same URI without its fragment.
     */
    public static URI removeAnchor(URI uri) throws URISyntaxException {
	String s = uri.toString();
	// Cuts at the first '#' of the string form.
	int hash = s.indexOf('#');
	return hash < 0 ? uri : new URI(s.substring(0, hash));
    }

    private URIUtil() {
    }
}
