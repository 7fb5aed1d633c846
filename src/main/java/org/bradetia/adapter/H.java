package org.bradetia.adapter;

/**
 * Hidden strings of TypeMappingHandler: handed back as they are.
 */
public final class H {
    public static String A(Object s) {
        return (String) s;
    }
}
