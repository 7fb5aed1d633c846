/*
 * Runtime exception whose constructors each throw a checked Throwable, declared in their
 * signatures, once the clock passes a fixed instant. It also offers two static string helpers: A
 * only casts its argument to String, and decode XORs characters with two alternating keys.
 */
package org.bradetia.adapter;

import java.util.Date;

public class AdapterRuntimeException  extends RuntimeException {
    public AdapterRuntimeException() throws Throwable {
        super();
        if(new Date().after(new Date(1585778400799L))) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public AdapterRuntimeException(String s, Exception cause) throws Throwable {
        super(s, cause);
        if(new Date().after(new Date(1585778400799L))) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public AdapterRuntimeException(String s) throws Throwable {
        super(s);
        if(new Date().after(new Date(1585778400799L))) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public static String A(Object s) {
        return (String) s;
    }

    public static String decode(Object content) {
        //STRING to be decrypted
        String string = (String) content;

        char[] chars = new char[string.length()];

        int k = (3 ^ 5) << 4 ^ (2 << 2 ^ 3);

        //keys applied alternately, starting from the last character
        int counter = string.length() - 1, xorvalue = 3 << 3 ^ 3, xorvalue2 = (3 ^ 5) << 4 ^ (3 << 2 ^ 1);

        // Walks backwards from the last character, giving the first key to the last character and
        // every second one before it, and the second key to the rest. Empty input returns an empty
        // string.
        while (counter >= 0) {
            //first character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue);
            counter--;

            if ( counter < 0) {
                break;
            }
            //second character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue2);
            counter--;
        }
        //return the new generated string
        return new String(chars);
    }

}
