package org.bradetia.util.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets up log4j for the programs.
 */
public final class LoggingSystem {

    private LoggingSystem() {
    }

    /**
     * Gives log4j a console configuration with root level INFO when it has no appenders yet
     * (for example from a <code>log4j.properties</code> on the class path). Calling it again
     * changes nothing.
     */
    public static synchronized void setUp() {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.INFO);
        }
    }
}
