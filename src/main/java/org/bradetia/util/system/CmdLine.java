package org.bradetia.util.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Command line parser. The arguments are parsed at construction against the declared option
 * groups; the first group that declares every given option and whose required options are all
 * given is the matching group.
 * <p>
 * Accepted forms: <code>--long value</code>, <code>--long=value</code>, <code>-x value</code>,
 * <code>--long</code> and <code>-x</code> for options without argument. Every other argument is
 * a non-option argument. An option whose long name is empty can be given by its short name only.
 * <p>
 * On a bad command line, or on <code>-h</code>/<code>--help</code>, the usage is printed to
 * <code>System.err</code> and an {@link IllegalArgumentException} is thrown.
 */
public class CmdLine {

    /** Whether an option must be given. */
    public enum OptType {
        REQ_OPT, OPT_OPT
    }

    /** Whether an option takes an argument. */
    public enum ArgType {
        REQ_ARG, NO_ARG
    }

    /** A command line option and, after parsing, its value. */
    public static class Opt {
        private final String longName;
        private final char shortName;
        private final OptType optType;
        private final ArgType argType;
        private final String argName;
        private final String help;
        private boolean given;
        private String value;

        /**
         * @param longName  long name, used as <code>--longName</code>
         * @param shortName short name, used as <code>-s</code>
         * @param optType   whether the option is required
         * @param argType   whether the option takes an argument
         * @param argName   name of the argument in the usage, null for NO_ARG
         * @param help      help text
         */
        public Opt(String longName, char shortName, OptType optType, ArgType argType, String argName,
                String help) {
            this.longName = longName;
            this.shortName = shortName;
            this.optType = optType;
            this.argType = argType;
            this.argName = argName;
            this.help = help;
        }

        /** An option with a long name only. */
        public Opt(String longName, OptType optType, ArgType argType, String argName, String help) {
            this(longName, '\0', optType, argType, argName, help);
        }

        /** The argument of the option, or null when it is not given or takes no argument. */
        public String getValue() {
            return value;
        }

        /** Tells whether the option was given on the command line. */
        public boolean isGiven() {
            return given;
        }

        public String getLongName() {
            return longName;
        }

        /** The short name, or <code>'\0'</code> when the option has none. */
        public char getShortName() {
            return shortName;
        }

        /** The option as it is written on the command line, e.g. <code>-f/--file</code>. */
        @Override
        public String toString() {
            String s = shortName != '\0' ? "-" + shortName : "";
            if (longName != null && !longName.isEmpty()) {
                s += (s.isEmpty() ? "--" : "/--") + longName;
            }
            return s;
        }
    }

    /** A named set of options that together form one valid way to call the program. */
    public static class OptGroup {
        private final String name;
        private final List<Opt> opts;
        private final String nonOptArgsDescr;

        public OptGroup(String name, Opt[] opts) {
            this(name, opts, null);
        }

        /**
         * @param nonOptArgsDescr description of the non-option arguments, shown in the usage
         */
        public OptGroup(String name, Opt[] opts, String nonOptArgsDescr) {
            this.name = name;
            this.opts = Arrays.asList(opts);
            this.nonOptArgsDescr = nonOptArgsDescr;
        }

        /** The first declared option with this long name (given or not), or null. */
        public Opt findOptByLongName(String longName) {
            for (Opt o : opts) {
                if (o.longName != null && o.longName.equals(longName)) {
                    return o;
                }
            }
            return null;
        }

        /** The first declared option with this short name (given or not), or null. */
        public Opt findOptByShortName(char shortName) {
            for (Opt o : opts) {
                if (o.shortName != '\0' && o.shortName == shortName) {
                    return o;
                }
            }
            return null;
        }

        /** All declared options of the group. */
        public Collection<Opt> getOpts() {
            return opts;
        }

        public String getName() {
            return name;
        }

        /**
         * Parses the arguments against this group.
         * @return null when the group matches, otherwise the reason why not
         */
        private String parse(String[] args, List<String> nonOpts) {
            for (Opt o : opts) {
                o.given = false;
                o.value = null;
            }
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (!arg.startsWith("-") || arg.equals("-")) {
                    nonOpts.add(arg);
                    continue;
                }
                Opt o = null;
                String value = null;
                if (arg.startsWith("--")) {
                    String longName = arg.substring(2);
                    int eq = longName.indexOf('=');
                    if (eq > 0) {
                        value = longName.substring(eq + 1);
                        longName = longName.substring(0, eq);
                    }
                    if (!longName.isEmpty()) {
                        o = findOptByLongName(longName);
                    }
                } else if (arg.length() == 2) {
                    o = findOptByShortName(arg.charAt(1));
                }
                if (o == null) {
                    return "unknown option " + arg;
                }
                if (o.argType == ArgType.REQ_ARG) {
                    if (value == null) {
                        if (++i == args.length) {
                            return "missing argument for option " + arg;
                        }
                        value = args[i];
                    }
                } else if (value != null) {
                    return "option " + o + " takes no argument";
                }
                o.given = true;
                o.value = value;
            }
            for (Opt o : opts) {
                if (o.optType == OptType.REQ_OPT && !o.given) {
                    return "missing option " + o;
                }
            }
            return null;
        }
    }

    private final String usageHeader;
    private final OptGroup[] groups;
    private final String description;
    private final String usage;
    private final String trailer;
    private OptGroup matchingGroup;
    private String[] nonOptArgv;

    /**
     * Parses the command line against the option groups.
     *
     * @param usageHeader how the program is called, e.g. <code>"java " + Main.class.getName()</code>
     * @param args        the command line arguments
     * @param groups      the option groups, tried in order
     * @param description description of the program
     * @param trailer     text printed after the options, may be null
     * @throws IllegalArgumentException on a bad command line or when help was asked for
     */
    public CmdLine(String usageHeader, String[] args, OptGroup[] groups, String description, String trailer) {
        this(usageHeader, args, groups, description, null, trailer);
    }

    /**
     * Parses the command line against a single unnamed group of options.
     *
     * @param progName    name of the program
     * @param args        the command line arguments
     * @param opts        the options
     * @param description description of the program
     * @param usage       the usage line shown in place of the one built from the options
     * @param trailer     text printed after the options, may be null
     * @throws IllegalArgumentException on a bad command line or when help was asked for
     */
    public CmdLine(String progName, String[] args, Opt[] opts, String description, String usage, String trailer) {
        this(progName, args, new OptGroup[] {new OptGroup(null, opts)}, description, usage, trailer);
    }

    private CmdLine(String usageHeader, String[] args, OptGroup[] groups, String description, String usage,
            String trailer) {
        this.usageHeader = usageHeader;
        this.groups = groups;
        this.description = description;
        this.usage = usage;
        this.trailer = trailer;
        List<String> errors = new ArrayList<>();
        for (OptGroup g : groups) {
            List<String> nonOpts = new ArrayList<>();
            String error = g.parse(args, nonOpts);
            if (error == null) {
                matchingGroup = g;
                nonOptArgv = nonOpts.toArray(new String[0]);
                return;
            }
            errors.add(groups.length == 1 || g.name == null ? error : g.name + ": " + error);
        }
        List<String> argList = Arrays.asList(args);
        if (argList.contains("-h") || argList.contains("--help")) {
            printUsage();
            throw new IllegalArgumentException("usage requested");
        }
        String message = String.join("; ", errors);
        System.err.println(message);
        printUsage();
        throw new IllegalArgumentException(message);
    }

    /** The group that matches the command line. */
    public OptGroup getMatchingOptGroup() {
        return matchingGroup;
    }

    /** The arguments that are neither options nor option arguments. */
    public String[] getNonOptArgv() {
        return nonOptArgv;
    }

    /** Prints the usage to <code>System.err</code>. */
    private void printUsage() {
        StringBuilder b = new StringBuilder("usage: ");
        if (usage != null) {
            b.append(usage).append('\n');
        } else {
            for (int i = 0; i < groups.length; i++) {
                b.append(i == 0 ? "" : "       ").append(usageHeader);
                for (Opt o : groups[i].opts) {
                    String s = o.toString();
                    if (s.isEmpty()) {
                        continue;
                    }
                    if (o.argType == ArgType.REQ_ARG) {
                        s += " <" + o.argName + ">";
                    }
                    b.append(' ').append(o.optType == OptType.REQ_OPT ? s : "[" + s + "]");
                }
                if (groups[i].nonOptArgsDescr != null) {
                    b.append(' ').append(groups[i].nonOptArgsDescr);
                }
                b.append('\n');
            }
        }
        if (description != null && !description.isEmpty()) {
            b.append(description).append('\n');
        }
        for (OptGroup g : groups) {
            b.append('\n');
            if (g.name != null && !g.name.isEmpty()) {
                b.append(g.name).append(":\n");
            }
            for (Opt o : g.opts) {
                String s = o.toString();
                if (s.isEmpty()) {
                    continue;
                }
                if (o.argType == ArgType.REQ_ARG) {
                    s += " <" + o.argName + ">";
                }
                b.append(String.format("  %-30s %s\n", s, o.help == null ? "" : o.help));
            }
        }
        if (trailer != null && !trailer.isEmpty()) {
            b.append('\n').append(trailer).append('\n');
        }
        System.err.print(b);
    }
}
