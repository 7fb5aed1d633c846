package org.bradetia.util.conv;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Maps arbitrary strings to names that are safe as a single file name.
 */
public final class FileNameMapper {

    private FileNameMapper() {
    }

    /**
     * The string, URL-encoded (UTF-8) with <code>*</code> encoded as well, so that it holds no
     * path separator or other character that file systems reject.
     *
     * @param s the string, or null
     * @return the file name; the empty string for null
     */
    public static String string2file(String s) {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("*", "%2A");
    }
}
