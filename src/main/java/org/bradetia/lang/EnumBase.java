package org.bradetia.lang;

/**
 * Base of the enumerations whose value is one of a fixed set of tokens. Subclasses name the
 * tokens and have a public no-arg constructor.
 */
public abstract class EnumBase {

    private String value;

    /** The allowed values. */
    public abstract String[] getTokens();

    /** Sets the value, one of the tokens. */
    public void setValue(String value) {
        this.value = value;
    }

    /** The value. */
    @Override
    public String toString() {
        return value;
    }
}
