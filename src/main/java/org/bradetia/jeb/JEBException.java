package org.bradetia.jeb;

/**
 * An error of the early binding.
 */
public class JEBException extends RuntimeException {

    public JEBException(String message, Throwable cause) {
        super(message, cause);
    }
}
