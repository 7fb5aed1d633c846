/*
 * Defines a checked exception with the same clock-gated constructors as CancelException, plus the
 * same cast helpers and reverse XOR decoder, which differ only in how the keys are computed.
 */
package org.bradetia.adapter.file.loader;

import java.util.Date;

public class FileHandlerException extends Exception {
    public FileHandlerException(String message)
            throws Throwable {
        super(message);
        // A Throwable thrown here escapes the constructor, so callers must handle Throwable rather
        // than only this exception type.
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileHandlerException()
            throws Throwable {
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileHandlerException(String message, Exception cause)
            throws Throwable {
        super(message, cause);
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public static String A(Object s) {
        // A non-String argument fails with ClassCastException, and null passes through.
        return (String) s;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    /**
     * Decodes a string by XOR-ing its characters, starting from the end, with two alternating keys.
     */
    public static String decryptString(Object encryptedString) {

        int key1 = (((2 ^ 5) << 3) ^ 2);


        encryptedString = (String) encryptedString;

        int len = ((String) encryptedString).length();
        char[] decryptedString = new char[len];

        int key2 = 4 << 3;
        key2 = key2 ^ (2 ^ 5);

        // key1 is set again here before the loop, so the loop uses this value rather than the one
        // set at the top.
        key1 = ((2 ^ 5) << 4) ^ (2 << 1);

        // Indices counted from the end alternate between key1 and key2, and the break below ends
        // an odd-length input cleanly.
        for (int rev_inc = --len; rev_inc >= 0; ) {
            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key1);
            if (rev_inc < 0) break;

            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key2);


        }

        return new String(decryptedString);
    }
}
