package org.bradetia.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bradetia.util.io.TgFile;

/**
 * Base of the configurations: the type name and description of the program, its settings read
 * from a properties file, and its directories.
 * <p>
 * Directories: the installation directory is the adapter installation directory, the
 * configuration directory is its <code>config</code> subdirectory; the system directory is
 * <code>&lt;adapter system dir&gt;/&lt;type name&gt;/&lt;context&gt;</code> and the log directory
 * is its <code>log</code> subdirectory. The context is the one given to
 * {@link #readConfigFile(String, String)}.
 */
public abstract class Configuration {

    /** The settings, keyed by name. */
    protected Map<String, Object> settings = new HashMap<>();

    /** The project or organization name given to {@link #readConfigFile(String, String)}. */
    private String context;

    /** The type name of the program. */
    public abstract String getTypeName();

    /** A description of the program. */
    public abstract String getDescription();

    /** The adapter type name: the type name. */
    public String getAdapterTypeName() {
        return getTypeName();
    }

    /**
     * Reads the configuration file (a <code>java.util.Properties</code> file) into the settings.
     *
     * @param file    path of the configuration file, or null to read none
     * @param context the project or organization name, or null
     * @return the file read, or null when none was given
     * @throws IOException the file cannot be read
     */
    public File readConfigFile(String file, String context) throws IOException {
        this.context = context;
        if (file == null) {
            return null;
        }
        File configFile = new File(file);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            settings.put(name, properties.getProperty(name));
        }
        return configFile;
    }

    /** The installation directory. */
    public File getSpecificInstallationDir() throws IOException {
        return TgFile.getAdapterInstallationDir();
    }

    /** The system (state) directory; it is created when absent. */
    public File getSpecificSystemDir() throws IOException {
        File dir = new File(TgFile.getAdapterSystemDir(), getAdapterTypeName());
        return createDir(context == null ? dir : new File(dir, context));
    }

    /** The configuration directory. */
    public File getSpecificConfigDir() throws IOException {
        return new File(getSpecificInstallationDir(), "config");
    }

    /** The log directory; it is created when absent. */
    public File getSpecificLogDir() throws IOException {
        return createDir(new File(getSpecificSystemDir(), "log"));
    }

    private static File createDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        return dir;
    }
}
