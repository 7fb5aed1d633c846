package org.bradetia.util;

/**
 * Helpers for strings.
 */
public final class StringHelper {

    /** The line end of generated source. */
    public static final String LINEFEED = "\n";

    private StringHelper() {
    }

    /** Tells whether the string is null or empty. */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
