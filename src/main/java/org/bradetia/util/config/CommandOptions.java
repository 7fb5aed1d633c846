package org.bradetia.util.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;

/**
 * Command line options of a program. Subclasses add their options to {@link #opts} and
 * {@link #optsDesc}, handle them in {@link #recognizeOption(char, Getopt, Map)} and set their
 * defaults in {@link #setOptionDefaults()}.
 * <p>
 * Options declared here: <code>-h/--help</code>, <code>-i/--isurl &lt;URI&gt;</code>,
 * <code>-u/--username</code>, <code>-w/--password</code>, <code>-p/--projectName</code>,
 * <code>-g/--organizationName</code>, <code>-x/--productContext</code>, <code>-e/--embedded</code>,
 * <code>-l/--logFile</code>, <code>-C/--configFile</code>, <code>-o/--outputDir</code>.
 *
 * @param <T> the configuration type
 */
public class CommandOptions<T extends Configuration> {

    /** Returned by {@link #recognizeOption} when the option was handled. */
    private static final int OPTION_HANDLED = 2004080301;
    /** Returned for a bad command line: the usage is to be shown with a message. */
    private static final int USAGE_WITH_MESSAGE = 2004080302;
    /** Returned when help was asked for: the usage is to be shown. */
    private static final int USAGE = 2004080303;

    private static final String OPTION_HELP = "help";
    private static final String OPTION_ISURI = "isurl";
    private static final String OPTION_USERNAME = "username";
    private static final String OPTION_PASSWORD = "password";
    private static final String OPTION_PROJECTNAME = "projectName";
    private static final String OPTION_ORGANIZATIONNAME = "organizationName";
    private static final String OPTION_PRODUCTCONTEXT = "productContext";
    private static final String OPTION_EMBEDDED = "embedded";
    private static final String OPTION_LOGFILE = "logFile";
    private static final String OPTION_CONFIGFILE = "configFile";
    private static final String OPTION_OUTPUTDIR = "outputDir";

    private static final LongOpt[] LONG_OPTIONS = {
        new LongOpt(OPTION_HELP, LongOpt.ArgType.NO_ARGUMENT, null, 'h'),
        new LongOpt(OPTION_ISURI, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i'),
        new LongOpt(OPTION_USERNAME, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u'),
        new LongOpt(OPTION_PASSWORD, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w'),
        new LongOpt(OPTION_PROJECTNAME, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p'),
        new LongOpt(OPTION_ORGANIZATIONNAME, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'g'),
        new LongOpt(OPTION_PRODUCTCONTEXT, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'x'),
        new LongOpt(OPTION_EMBEDDED, LongOpt.ArgType.NO_ARGUMENT, null, 'e'),
        new LongOpt(OPTION_LOGFILE, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'l'),
        new LongOpt(OPTION_CONFIGFILE, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'C'),
        new LongOpt(OPTION_OUTPUTDIR, LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'o')
    };

    /** The option values, keyed by option name. */
    protected Map<String, Object> optionMap = new HashMap<>();

    /** The short options, as a getopt option string. */
    protected StringBuilder opts = new StringBuilder("hi:u:w:p:g:x:el:C:o:");

    /** The long options. */
    protected Collection<LongOpt> optsDesc = new ArrayList<>(Arrays.asList(LONG_OPTIONS));

    /** The configuration of the program. */
    private final T configuration;

    /** The arguments that follow the options. */
    private List<String> nonOptionArgs = new ArrayList<>();

    protected CommandOptions(T configuration) {
        this.configuration = configuration;
    }

    /**
     * Creates the command options of class <code>cls</code> through its constructor that takes
     * the configuration, and sets their defaults.
     *
     * @throws IllegalArgumentException the class has no such constructor or cannot be instantiated
     */
    public static <C extends Configuration> CommandOptions<C> getInstance(C configuration,
            Class<? extends CommandOptions<C>> cls) {
        for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 1 && types[0].isInstance(configuration)) {
                try {
                    constructor.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    CommandOptions<C> options = (CommandOptions<C>) constructor.newInstance(configuration);
                    options.setOptionDefaults();
                    return options;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalArgumentException("cannot create " + cls.getName(), cause);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot create " + cls.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no constructor taking "
            + configuration.getClass().getName());
    }

    /** Sets the default values of the options. */
    public void setOptionDefaults() {
        optionMap.put(OPTION_HELP, Boolean.FALSE);
        optionMap.put(OPTION_EMBEDDED, Boolean.FALSE);
    }

    /**
     * Handles one option returned by <code>g</code>.
     *
     * @param opt     the option letter (or the value of a long option)
     * @param g       the parser, for the option argument
     * @param options where to store the option value
     * @return 2004080301 when the option was handled, 2004080303 for help, 2004080302 otherwise
     */
    public int recognizeOption(char opt, Getopt g, Map<String, Object> options) {
        switch (opt) {
            case 'h':
                options.put(OPTION_HELP, Boolean.TRUE);
                return USAGE;
            case 'i':
                try {
                    options.put(OPTION_ISURI, URI.create(g.getOptarg()));
                } catch (IllegalArgumentException e) {
                    return USAGE_WITH_MESSAGE;
                }
                break;
            case 'u':
                options.put(OPTION_USERNAME, g.getOptarg());
                break;
            case 'w':
                options.put(OPTION_PASSWORD, g.getOptarg().toCharArray());
                break;
            case 'p':
                options.put(OPTION_PROJECTNAME, g.getOptarg());
                break;
            case 'g':
                options.put(OPTION_ORGANIZATIONNAME, g.getOptarg());
                break;
            case 'x':
                options.put(OPTION_PRODUCTCONTEXT, g.getOptarg());
                break;
            case 'e':
                options.put(OPTION_EMBEDDED, Boolean.TRUE);
                break;
            case 'l':
                options.put(OPTION_LOGFILE, g.getOptarg());
                break;
            case 'C':
                options.put(OPTION_CONFIGFILE, g.getOptarg());
                break;
            case 'o':
                options.put(OPTION_OUTPUTDIR, g.getOptarg());
                break;
            default:
                return USAGE_WITH_MESSAGE;
        }
        return OPTION_HANDLED;
    }

    /**
     * Parses the command line into the option map and the non-option arguments.
     *
     * @return 0 when the command line was read, 2004080302 when it is bad, 2004080303 when help
     *         was asked for
     */
    public int processCommandLine(String[] args) {
        Getopt g = new Getopt(configuration.getAdapterTypeName(), args, opts.toString(), optsDesc);
        int c;
        while ((c = g.getopt()) != -1) {
            int result = recognizeOption((char) c, g, optionMap);
            if (result != OPTION_HANDLED) {
                return result;
            }
        }
        nonOptionArgs = new ArrayList<>(Arrays.asList(args).subList(g.getOptind(), args.length));
        return 0;
    }

    /**
     * Sets the options from a map instead of a command line.
     *
     * @param options       option values by option name; they replace the current values
     * @param nonOptionArgs the non-option arguments
     */
    public void setCommandOptionsMap(Map<String, Object> options, List<String> nonOptionArgs) {
        optionMap.putAll(options);
        this.nonOptionArgs = new ArrayList<>(nonOptionArgs);
    }

    /**
     * Prints the usage to <code>System.err</code>.
     *
     * @param msg a message printed first, or null
     */
    public void usage(String msg) {
        StringBuilder b = new StringBuilder();
        if (msg != null && !msg.isEmpty()) {
            b.append(msg).append('\n');
        }
        b.append("usage: ").append(configuration.getAdapterTypeName()).append(" [options]\n");
        if (configuration.getDescription() != null) {
            b.append(configuration.getDescription()).append('\n');
        }
        for (LongOpt o : optsDesc) {
            String s = opts.indexOf(String.valueOf(o.getVal())) >= 0 ? "-" + o.getVal() + ", " : "    ";
            s += "--" + o.getName();
            if (o.getHasArg() == LongOpt.ArgType.REQUIRED_ARGUMENT) {
                s += " <arg>";
            }
            b.append("  ").append(s).append('\n');
        }
        System.err.print(b);
    }

    public boolean getOptionHelp() {
        return (Boolean) optionMap.get(OPTION_HELP);
    }

    public URI getOptionIsUri() {
        return (URI) optionMap.get(OPTION_ISURI);
    }

    public String getOptionUsername() {
        return (String) optionMap.get(OPTION_USERNAME);
    }

    /** The password; the caller may clear the returned array after use. */
    public char[] getOptionPassword() {
        return (char[]) optionMap.get(OPTION_PASSWORD);
    }

    public String getOptionProjectName() {
        return (String) optionMap.get(OPTION_PROJECTNAME);
    }

    public String getOptionOrganizationName() {
        return (String) optionMap.get(OPTION_ORGANIZATIONNAME);
    }

    public String getOptionProductContext() {
        return (String) optionMap.get(OPTION_PRODUCTCONTEXT);
    }

    public boolean getOptionEmbedded() {
        return (Boolean) optionMap.get(OPTION_EMBEDDED);
    }

    public String getOptionLogFilePath() {
        return (String) optionMap.get(OPTION_LOGFILE);
    }

    public String getOptionConfigFilePath() {
        return (String) optionMap.get(OPTION_CONFIGFILE);
    }

    public String getOptionOutputDirPath() {
        return (String) optionMap.get(OPTION_OUTPUTDIR);
    }
}
