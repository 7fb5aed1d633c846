package org.bradetia.adapter.file.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DirectoryLoaderTest {

    @Test
    void stopsAtItsExpiryCheckBeforeReadingTheCommandLine() {
        Throwable stop = assertThrows(Throwable.class,
                () -> DirectoryLoader.main(new String[] {"samples/loader/in"}));
        assertEquals(Throwable.class, stop.getClass());
    }
}
