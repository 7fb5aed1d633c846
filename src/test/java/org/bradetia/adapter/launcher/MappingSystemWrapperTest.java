package org.bradetia.adapter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The launcher twin of the JEB import wrapper. */
class MappingSystemWrapperTest {

    @Test
    void mainIsStoppedByTheExpiryCheck() {
        String[] args = {"-r", new File("samples/jebp/erm.xml").toURI().toString(),
                "-m", "org.bradetia.mapping.PlugableOs2OsMapper"};
        Throwable stop = assertThrows(Throwable.class, () -> MappingSystemWrapper.main(args));
        assertEquals(Throwable.class, stop.getClass());
    }
}
