/*
 * Unchecked exception for file-handler failures. Each constructor first builds the exception, then
 * compares the current clock with a fixed epoch-millisecond instant. Once that instant has passed,
 * the constructor throws a plain Throwable, so a caller gets that Throwable instead of this
 * exception. Every constructor declares throws Throwable for this reason. A static helper XORs a
 * string's characters with two alternating keys.
 */
package org.bradetia.adapter.file.loader;

import java.util.Date;

public class FileHandlerRuntimeException extends RuntimeException{

    public FileHandlerRuntimeException( String message ) throws Throwable {
        super( message );
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileHandlerRuntimeException( String message, Exception e ) throws Throwable {
        super( message, e );
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public FileHandlerRuntimeException() throws Throwable {
        Date expirationDate = new Date(1585778400799L);
        if( new Date().after(expirationDate) ){
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }
    
    /**
     * Decodes an obfuscated string by XOR-ing its characters, from the last one backwards,
     * alternately with two keys.
     */
    public static String decodeString(Object base64Key) {
        int unusedKey = (3 ^ 5) << 4 ^ (3 ^ 5) << 1;
        String encoded = (String) base64Key;
        char[] r = new char[encoded.length()];
        int secondKey = 5 << 3;
        // Shift binds tighter than XOR, so this is (2 << 3) ^ 4, which is 16 ^ 4 = 20.
        int key = 2 << 3 ^ 4;
        int index;
        // Walks down from the last index. For a length of 3, index 2 uses key, index 1 uses
        // secondKey and index 0 uses key again, so the last character always takes key whatever
        // the length.
        for (index = encoded.length() - 1; index >= 0;) {
            r[index] = (char)(encoded.charAt(index)^key);
            index--;
            // Stops an odd-length string from writing index -1 with secondKey.
            if (index < 0) break;
            r[index] = (char)(encoded.charAt(index)^secondKey);
            index--;
        }
        return new String(r);
    }
}
