/*
 * A checked exception whose two constructors refuse to build once the current time passes a fixed
 * instant. It also offers two static string helpers: decryptString only casts its argument, and
 * unscramble XORs each character with one of two constant keys.
 */
package org.bradetia.adapter.util;

import java.util.Date;

public class LockExistsException extends Exception {
    public LockExistsException() throws Throwable {
        Date expirationDate = new Date(1585778400799L);
        if (new Date().after(expirationDate))
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }

    /**
     * Returns the argument cast to String; a non-String argument fails the cast.
     */
    public static String decryptString(Object s) {
        return (String) s;
    }

    public static String unscramble(Object str) {
        int unusedKey = 1 << 3 ^ 1;
        String string = (String) str;
        str = string;
        int length = string.length();
        char[] charArray = new char[length];
        int n = 5 << 3 ^ 1;
        int n2 = 4 << 4 ^ 5;
        // Walk backwards from the last character, alternating between the two keys.
        for (int n3 = length - 1; n3 >= 0; ) {
            // The last character always uses n2 and the keys alternate from there, so the key for
            // each position depends on its distance from the end, not from the start.
            charArray[n3] = (char) (((String) str).charAt(n3) ^ n2);
            n3--;
            // Needed for odd lengths: with length 3, indexes 2, 1 and 0 are filled, n3 becomes -1,
            // and the break stops the second charAt.
            if (n3 < 0)
                break;
            charArray[n3] = (char) (((String) str).charAt(n3) ^ n);
            n3--;
        }
        return new String(charArray);
    }

    /**
     * The message constructor declares no exceptions, so the time check's Throwable is rethrown
     * unchecked through sneakyThrow.
     */
    public LockExistsException(String message) {
        super(message);
        try {
            Date expirationDate = new Date(1585778400799L);
            if (new Date().after(expirationDate))
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
