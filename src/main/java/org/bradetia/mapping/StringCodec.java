package org.bradetia.mapping;

/**
 * Hidden strings of LoaderConfig: handed back as they are.
 */
public final class StringCodec {
    public static String decryptString(Object s) {
        return (String) s;
    }
}
