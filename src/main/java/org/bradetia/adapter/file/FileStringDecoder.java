package org.bradetia.adapter.file;

/**
 * Hidden strings of FileSystemAdapter: handed back as they are.
 */
public final class FileStringDecoder {
    public static String decode(Object s) {
        return (String) s;
    }
}
