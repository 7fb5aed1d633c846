package org.bradetia.lang;

import java.util.Arrays;

/**
 * Base of the enumerations whose value is one of a fixed set of tokens. Subclasses name the
 * tokens and have a public no-arg constructor.
 */
public abstract class EnumBase {

    private String value;

    /** The allowed values. */
    public abstract String[] getTokens();

    /**
     * Sets the value.
     *
     * @param value one of the tokens
     * @throws IllegalArgumentException the value is not one of the tokens
     */
    public void setValue(String value) {
        if (!Arrays.asList(getTokens()).contains(value)) {
            throw new IllegalArgumentException("not one of " + Arrays.toString(getTokens()) + ": " + value);
        }
        this.value = value;
    }

    /** The value, or null when none is set. */
    public String getValue() {
        return value;
    }

    /** The value. */
    @Override
    public String toString() {
        return value;
    }
}
