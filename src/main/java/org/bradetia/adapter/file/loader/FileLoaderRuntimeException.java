/*
 * Unchecked exception for file-loading failures that performs the same fixed-instant clock check
 * as its siblings, throwing a plain Throwable once that instant has passed. The no-arg constructor
 * declares throws Throwable, while the message constructors rethrow through sneakyThrow so their
 * callers need not handle Throwable. The static helpers A, decode and decodeText each just cast
 * their argument to String. decodeString XORs characters with two alternating keys.
 */
package org.bradetia.adapter.file.loader;

import java.util.Date;

public class FileLoaderRuntimeException extends RuntimeException {

    public FileLoaderRuntimeException() throws Throwable {
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileLoaderRuntimeException(String message, Exception e) {
        super(message, e);
        // The try/catch exists only to route the Throwable through sneakyThrow, which keeps this
        // constructor free of a throws clause.
        try {
            Date expirationDate = new Date(1585778400799L);
            if( new Date().after(expirationDate) ){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public FileLoaderRuntimeException(String message) {
        super(message);
        try {
            Date expirationDate = new Date(1585778400799L);
            if( new Date().after(expirationDate) ){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String A(Object s) {
        return (String) s;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String decodeText(Object s) {
        return (String) s;
    }

    /**
     * Decodes an obfuscated string by XOR-ing its characters, from the last one backwards,
     * alternately with two keys.
     */
    public static String decodeString(Object base64Key) {
        int unusedKey = 3 << 3 ^ 4;
        String encoded = (String) base64Key;
        char[] r = new char[encoded.length()];
        // This evaluates as 112 ^ 3 = 115.
        int secondKey = (2 ^ 5) << 4 ^ 3;
        int key = 5 << 4 ^ 1;
        int index;
        // Empty input skips the loop and returns an empty string, and one-character input is XORed
        // only with key.
        for (index = encoded.length() - 1; index >= 0;) {
            r[index] = (char)(encoded.charAt(index)^key);
            index--;
            if (index < 0) break;
            r[index] = (char)(encoded.charAt(index)^secondKey);
            index--;
        }
        return new String(r);
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
