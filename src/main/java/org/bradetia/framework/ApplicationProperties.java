package org.bradetia.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The properties of an application, read from the class path resource named after its class
 * (for example {@code com/example/MyApp.properties}). A missing resource gives no properties.
 */
public class ApplicationProperties {

    private static final Logger logger = Logger.getLogger(ApplicationProperties.class);

    private final Properties properties = new Properties();

    /**
     * @param appClass the class whose properties resource is read
     */
    public ApplicationProperties(Class<?> appClass) {
        String resource = "/" + appClass.getName().replace('.', '/') + ".properties";
        try (InputStream in = appClass.getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            } else {
                logger.debug("no application properties " + resource);
            }
        } catch (IOException e) {
            logger.warn("cannot read application properties " + resource, e);
        }
    }

    /** Returns the value of the given property, or null. */
    public Object get(String key) {
        return properties.get(key);
    }
}
