package org.bradetia.jeb;

/**
 * Thrown when an object that is no longer in an object set is changed.
 */
public class ObjectNotLoadedException extends Exception {

    public ObjectNotLoadedException(String message) {
        super(message);
    }
}
