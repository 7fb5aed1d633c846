package org.bradetia.framework;

/**
 * The context of the application running in this Java VM: its configuration and its command
 * options. Only one context is meant to exist per VM; {@link #applicationContextExists()} tells
 * whether one has been created.
 *
 * @param <C> the configuration type
 * @param <O> the command options type
 */
public class ApplicationContext<C, O> {

    private static volatile boolean created = false;

    private final ApplicationStarter starter;
    private C configuration;
    private O commandOptions;

    /** Creates a context that no starter created. */
    public ApplicationContext() {
        this(null);
    }

    /**
     * @param starter the starter of the application, or null
     */
    public ApplicationContext(ApplicationStarter starter) {
        this.starter = starter;
        created = true;
    }

    /** Tells whether an application context has been created in this VM. */
    public static boolean applicationContextExists() {
        return created;
    }

    public C getConfiguration() {
        return configuration;
    }

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }

    public O getCommandOptions() {
        return commandOptions;
    }

    public void setCommandOptions(O commandOptions) {
        this.commandOptions = commandOptions;
    }
}
