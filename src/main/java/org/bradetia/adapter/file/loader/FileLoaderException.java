/*
 * Checked exception for file-loading failures. Every constructor runs the same clock check against
 * a fixed epoch-millisecond instant and, once it has passed, throws a plain Throwable instead of
 * finishing normally. Constructors without a throws clause catch that Throwable and rethrow it
 * through sneakyThrow, so it still escapes even though the compiler is not told of it. The other
 * constructors declare throws Throwable. A static helper XORs characters with two alternating
 * keys, and A returns its argument cast to String.
 */
package org.bradetia.adapter.file.loader;

import java.util.Date;

public class FileLoaderException extends Exception {

    public FileLoaderException(String message, Exception e) {
        super(message, e);
        try {
            Date expirationDate = new Date(1585778400799L);
            if( new Date().after(expirationDate) ){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable t) {
            // The throw keyword here only satisfies the compiler, because sneakyThrow itself
            // throws and never returns a value.
            throw sneakyThrow(t);
        }
    }

    public FileLoaderException(Throwable cause) throws Throwable {
        super(cause);
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public static String A(Object s) {
        // This is a cast with no conversion, so a non-String argument raises ClassCastException
        // and null passes through.
        return (String) s;
    }

    /**
     * Decodes an obfuscated string by XOR-ing its characters, from the last one backwards,
     * alternately with two keys.
     */
    public static String decodeString(Object base64Key) {
        int unusedKey = 4 << 4 ^ 1;
        String encoded = (String) base64Key;
        char[] r = new char[encoded.length()];
        int secondKey = (2 ^ 5) << 4 ^ 5 << 1;
        // (2 ^ 5) << 4 is 7 << 4 = 112 and (3 ^ 5) << 1 is 6 << 1 = 12, so key is 112 ^ 12 = 124.
        int key = (2 ^ 5) << 4 ^ (3 ^ 5) << 1;
        int index;
        for (index = encoded.length() - 1; index >= 0;) {
            r[index] = (char)(encoded.charAt(index)^key);
            index--;
            if (index < 0) break;
            r[index] = (char)(encoded.charAt(index)^secondKey);
            index--;
        }
        return new String(r);
    }

    public FileLoaderException(String message) {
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

    public FileLoaderException() throws Throwable {
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileLoaderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) throws Throwable {
        super(message, cause, enableSuppression, writableStackTrace);
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates unchanged while
        // the call site infers T as an unchecked type.
        throw (T) thrown;
    }
}
