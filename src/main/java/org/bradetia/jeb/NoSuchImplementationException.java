package org.bradetia.jeb;

/**
 * Thrown when an object set is asked for under an unknown binding implementation name.
 */
public class NoSuchImplementationException extends RuntimeException {

    public NoSuchImplementationException(String message) {
        super(message);
    }
}
