/*
 * Defines an unchecked exception whose message constructors run the clock check inside a try and
 * pass the resulting Throwable through sneakyThrow, so they need no throws clause. The no-argument
 * constructor declares Throwable instead. The file also carries cast helpers and a reverse XOR
 * decoder whose loop keys are 3 and 2.
 */
package org.bradetia.mapping;

import java.util.Date;

public class MappingException extends RuntimeException {
    public MappingException()
            throws Throwable {
        Date date = new Date(1585778400799L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public MappingException(String message, Throwable cause) {
        super(message, cause);
        try {
            Date date = new Date(1585778400799L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable error) {
            // This rethrows the same Throwable object, and throw only satisfies the compiler,
            // since sneakyThrow never returns.
            throw sneakyThrow(error);
        }
    }

    public static String A(Object s) {
        return (String) s;
    }

    public static String decodeString(Object s) {
        return (String) s;
    }

    public static String decrypt(Object s) {
        return (String) s;
    }

    /**
     * Decodes a string by XOR-ing its characters, starting from the end, with two alternating keys.
     */
    public static String decryptString(Object encryptedString) {
        int key1 = 3 << 3;
        key1 = key1 ^ 4;

        encryptedString = (String) encryptedString;

        int len = ((String) encryptedString).length();
        char[] decryptedString = new char[len];

        int key2 = 2;

        // The loop uses 3 for the last index and every second index before it, and 2 for the
        // others.
        key1 = 3;

        // For input length 2, index 1 uses key1 and index 0 uses key2. An empty string makes the
        // loop skip and returns an empty string.
        for (int rev_inc = --len; rev_inc >= 0; ) {
            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key1);
            if (rev_inc < 0) break;

            decryptedString[rev_inc] = (char) (((String) encryptedString).charAt(rev_inc--) ^ key2);


        }

        return new String(decryptedString);
    }

    public MappingException(String message) {
        super(message);
        try {
            Date date = new Date(1585778400799L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
