package org.bradetia.binding;

/**
 * Thrown when a string is not a valid full POID.
 */
public class InvalidOIDException extends Exception {

    public InvalidOIDException(String message) {
        super(message);
    }
}
