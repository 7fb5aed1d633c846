package org.bradetia.adapter.file.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LoaderConfigTest {

    @Test
    void aLoaderClassThatIsNotFoundIsSkippedUpToTheExpiryCheck() {
        // every hidden property name is "", so this value is the loader class name (and every
        // other setting); the class is not found, and no method is probed on it
        Properties props = new Properties();
        props.setProperty("", "no.such.Loader");

        Throwable stop = assertThrows(Throwable.class, () -> new LoaderConfig(props));
        assertEquals(Throwable.class, stop.getClass());
    }
}
