package org.bradetia.lang;

/**
 * A parameter that must not be null is null.
 */
public class ParameterNullException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message names the parameter
     */
    public ParameterNullException(String message) {
        super(message);
    }
}
