package org.bradetia.adapter.file;

/**
 * Hidden strings of TypeMappingHandler: handed back as they are.
 */
public final class b {
    public static String A(Object s) {
        return (String) s;
    }
}
