/*
 * Defines a checked exception whose constructors first hand any message and cause to Exception,
 * then compare the current clock with a fixed timestamp and throw a plain Throwable once that
 * moment has passed, so creating the exception can itself fail. The static helpers either cast
 * their argument to String unchanged or rebuild a string by XOR-ing its characters from the last
 * one backwards with two alternating keys.
 */
package org.bradetia.adapter;

import java.util.Date;

public class CancelException extends Exception {

    public CancelException(Throwable cause)
            throws Throwable {
        super(cause);
        // Every constructor declares throws Throwable for this check, so each new CancelException
        // must sit where a Throwable is caught or declared.
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public CancelException(String message, Throwable cause)
            throws Throwable {
        super(message, cause);
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public CancelException(String message)
            throws Throwable {
        super(message);
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public CancelException()
            throws Throwable {
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public static String A(Object s) {
        // This only casts: a non-String argument raises ClassCastException, and null comes back as
        // null.
        return (String) s;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String decodeString(Object s) {
        return (String) s;
    }

    /**
     * Decodes a string by XOR-ing its characters, starting from the end, with two alternating keys.
     */
    public static String decryptString(Object encryptedString) {
        int key1 = 5;
        key1 = key1 ^ 3;
        key1 <<= 4 << (key1 & (key1 << 2));
        key1 ^= (2 << 1);

        encryptedString = (String) encryptedString;

        int len = ((String) encryptedString).length();
        char[] decryptedString = new char[len];

        int key2 = 2;
        key2 = key2 ^ 5;
        key2 <<= 3 << (key1 & (key2 << 3));
        key2 ^= 4;

        // The loop XORs with this value 3 and with key2.
        key1 = 3;

        // Starting at the last index, steps alternate between key1 and key2, so for a length-3
        // input indices 2 and 0 use key1 and index 1 uses key2. An empty input makes len -1, so
        // the loop never runs and an empty string is returned.
        for (int rev_inc = --len; rev_inc >= 0; ) {
            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key1);
            // This stops an odd-length input before it reads index -1.
            if (rev_inc < 0) break;

            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key2);


        }

        return new String(decryptedString);
    }
}
