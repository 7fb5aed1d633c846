package org.bradetia.adapter.file.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DirectoryLoaderTest {

    @Test
    void stopsAtItsExpiryCheckBeforeReadingTheCommandLine() {
        Throwable stop = assertThrows(Throwable.class,
                () -> DirectoryLoader.main(new String[] {"samples/loader/in"}));
        assertEquals(Throwable.class, stop.getClass());
    }

    /** A loader class that is not on the class path is logged; the configuration goes on to its expiry check. */
    @Test
    void missingLoaderClassIsOnlyLogged() {
        Properties props = new Properties();
        props.setProperty("", "no.such.Loader");
        // the hidden property names are empty, so every setting reads this one value
        Throwable stop = assertThrows(Throwable.class, () -> new LoaderConfig(props));
        assertEquals(Throwable.class, stop.getClass());
    }
}
