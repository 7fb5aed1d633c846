package org.bradetia.adapter;

/**
 * Hidden strings of Status and LockFileDeleter: handed back as they are.
 */
public final class StringDecoderAlt {
    public static String decode(Object s) {
        return (String) s;
    }
}
