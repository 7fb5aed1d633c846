package org.bradetia.dataset;

/**
 * Thrown when a schema cannot be loaded into a dictionary.
 */
public class DictionaryException extends Exception {

    public DictionaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
