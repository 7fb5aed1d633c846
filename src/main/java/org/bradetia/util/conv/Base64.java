package org.bradetia.util.conv;

/**
 * Base64 conversion of byte arrays (the basic alphabet of RFC 4648).
 */
public final class Base64 {

    private Base64() {
    }

    /** The Base64 form of the bytes. */
    public static String byteArrayToBase64String(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The bytes of a Base64 string.
     *
     * @throws IllegalArgumentException the string is not valid Base64
     */
    public static byte[] base64StringToByteArray(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
