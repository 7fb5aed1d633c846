package org.bradetia.adapter;

/**
 * Hidden strings of SystemWrapperAdapter: handed back as they are.
 */
public final class AdapterStrings {
    public static String decode(Object s) {
        return (String) s;
    }
}
