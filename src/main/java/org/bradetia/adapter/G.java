package org.bradetia.adapter;

/**
 * Hidden strings of PushAdapter: handed back as they are.
 */
public final class G {
    public static String A(Object s) {
        return (String) s;
    }
}
