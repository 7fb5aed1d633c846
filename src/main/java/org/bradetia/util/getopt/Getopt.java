package org.bradetia.util.getopt;

import java.util.Collection;

/**
 * Command line option parser in the manner of GNU getopt_long. Short options are declared in an
 * option string (a letter followed by ':' takes an argument), long options as {@link LongOpt}s.
 * Accepted forms: <code>-a</code>, <code>-ab</code> (grouped), <code>-c value</code>,
 * <code>-cvalue</code>, <code>--name</code>, <code>--name value</code>, <code>--name=value</code>.
 * Parsing stops at the first non-option argument or after <code>--</code>.
 */
public class Getopt {

    private final String progName;
    private final String[] argv;
    private final String optString;
    private final Collection<LongOpt> longOpts;
    private int optind = 0;
    private String optarg;
    /** The rest of a group of short options. */
    private String nextChars = "";

    /**
     * @param progName  program name, used in error messages
     * @param argv      the arguments
     * @param optString the short options
     * @param longOpts  the long options
     */
    public Getopt(String progName, String[] argv, String optString, Collection<LongOpt> longOpts) {
        this.progName = progName;
        this.argv = argv;
        this.optString = optString;
        this.longOpts = longOpts;
    }

    /**
     * Returns the next option: the letter of a short option or the value of a long option,
     * <code>'?'</code> for an unknown option or a missing argument (a message is printed to
     * <code>System.err</code>), or -1 when no options are left.
     */
    public int getopt() {
        optarg = null;
        if (nextChars.isEmpty()) {
            if (optind >= argv.length) {
                return -1;
            }
            String arg = argv[optind];
            if (arg.equals("--")) {
                optind++;
                return -1;
            }
            if (!arg.startsWith("-") || arg.equals("-")) {
                return -1;
            }
            optind++;
            if (arg.startsWith("--")) {
                return longOption(arg.substring(2));
            }
            nextChars = arg.substring(1);
        }
        char c = nextChars.charAt(0);
        nextChars = nextChars.substring(1);
        int i = optString.indexOf(c);
        if (c == ':' || i < 0) {
            System.err.println(progName + ": invalid option -- " + c);
            return '?';
        }
        if (i + 1 < optString.length() && optString.charAt(i + 1) == ':') {
            if (!nextChars.isEmpty()) {
                optarg = nextChars;
                nextChars = "";
            } else if (optind < argv.length) {
                optarg = argv[optind++];
            } else {
                System.err.println(progName + ": option requires an argument -- " + c);
                return '?';
            }
        }
        return c;
    }

    private int longOption(String arg) {
        int eq = arg.indexOf('=');
        String name = eq < 0 ? arg : arg.substring(0, eq);
        for (LongOpt o : longOpts) {
            if (!o.getName().equals(name)) {
                continue;
            }
            if (o.getHasArg() == LongOpt.ArgType.REQUIRED_ARGUMENT) {
                if (eq >= 0) {
                    optarg = arg.substring(eq + 1);
                } else if (optind < argv.length) {
                    optarg = argv[optind++];
                } else {
                    System.err.println(progName + ": option '--" + name + "' requires an argument");
                    return '?';
                }
            } else if (eq >= 0) {
                System.err.println(progName + ": option '--" + name + "' doesn't allow an argument");
                return '?';
            }
            return o.getVal();
        }
        System.err.println(progName + ": unrecognized option '--" + name + "'");
        return '?';
    }

    /** The argument of the option last returned by {@link #getopt()}, or null. */
    public String getOptarg() {
        return optarg;
    }

    /** The index in argv of the first argument not yet processed. */
    public int getOptind() {
        return optind;
    }
}
