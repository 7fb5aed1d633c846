package org.bradetia.adapter;

/**
 * Hidden strings of Status, FileSystemAdapter and AdapterControlClient: handed back as they are.
 */
public final class StringDecoder {
    public static String decode(Object s) {
        return (String) s;
    }
}
