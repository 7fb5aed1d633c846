package org.bradetia.util.getopt;

/**
 * A long option for {@link Getopt}, written <code>--name</code>.
 */
public class LongOpt {

    /** Whether a long option takes an argument. */
    public enum ArgType {
        REQUIRED_ARGUMENT, NO_ARGUMENT
    }

    private final String name;
    private final ArgType hasArg;
    private final char val;

    /**
     * @param name   the option name, without the leading <code>--</code>
     * @param hasArg whether the option takes an argument
     * @param flag   not used; callers pass null
     * @param val    the value that {@link Getopt#getopt()} returns for this option
     */
    public LongOpt(String name, ArgType hasArg, StringBuffer flag, char val) {
        this.name = name;
        this.hasArg = hasArg;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public ArgType getHasArg() {
        return hasArg;
    }

    public char getVal() {
        return val;
    }
}
