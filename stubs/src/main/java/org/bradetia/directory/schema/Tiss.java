/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

/**
 * Builds directory search filters.
 */
public class Tiss {

    /** The filter <code>(attr=value)</code>. */
    public static String tEQ(String attr, String value) {
        return "(" + attr + "=" + value + ")";
    }

    /** The filter that all of the given filters must match. */
    public static String eAND(String[] filters) {
        return "(&" + String.join("", filters) + ")";
    }
}
