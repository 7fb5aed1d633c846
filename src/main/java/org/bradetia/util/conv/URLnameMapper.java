package org.bradetia.util.conv;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Maps arbitrary strings to URL path segments.
 */
public final class URLnameMapper {

    private URLnameMapper() {
    }

    /** The string, URL-encoded (UTF-8) for use as a path segment; a space becomes %20. */
    public static String string2url(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
