package org.bradetia.adapter;

import java.util.Date;

public class AdapterException extends RuntimeException {
    public AdapterException(String message, Throwable cause) {
        super(message, cause);
        try {
            if (new Date().after(new Date(1585778400799L))) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable cause2) {
            throw sneakyThrow(cause2);
        }
    }

    public AdapterException() throws Throwable {
        super();
        if (new Date().after(new Date(1585778400799L))) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    /**
     * Creates an AdapterException with the given message.
     *
     * @param message The message describing the exception.
     */
    public AdapterException(String message) {
        super(message);
        try {
            if (new Date().after(new Date(1585778400799L))) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    public static String decode(Object content) {
        //STRING to be decrypted
        String string = (String) content;

        char[] chars = new char[string.length()];

        int k = 3 << 3 ^ 5;

        //keys applied alternately, starting from the last character
        int counter = string.length() - 1,
                xorvalue = 5 << 3 ^ 2,
                xorvalue2 = 4 << 4 ^ (2 ^ 5);

        while (counter >= 0) {
            //first character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue);
            counter--;

            if (counter < 0) {
                break;
            }
            //second character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue2);
            counter--;
        }
        //return the new generated string
        return new String(chars);
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
