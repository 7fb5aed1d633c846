package org.bradetia.adapter.jebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The JEB import wrapper program: dump of an imported source. */
class JEBProviderWrapperImportTest {

    @Test
    void mainIsStoppedByTheExpiryCheck() {
        String[] args = {"-r", new File("samples/jebp/erm.xml").toURI().toString(),
                "-m", "org.bradetia.mapping.PlugableOs2OsMapper"};
        Throwable stop = assertThrows(Throwable.class, () -> JEBProviderWrapperImport.main(args));
        assertEquals(Throwable.class, stop.getClass());
    }
}
