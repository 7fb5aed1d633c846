package org.bradetia.adapter.jebp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The JEB export adapter program. */
class ExportAdapterTest {

    /**
     * The static block of the base Adapter sets a system property of hidden (empty) name, so
     * the class cannot be initialised and main never runs: ExceptionInInitializerError on first
     * use in a JVM, NoClassDefFoundError after that.
     */
    @Test
    void mainIsStoppedByTheEmptyPropertyName() {
        String[] args = {"-i", "is://localhost/jebp-export", "-c", "cs://localhost", "-u", "u", "-w", "pw",
                "-p", "ship", "-M", "org.bradetia.mapping.PlugableOs2OsMapper",
                "-t", "file:target/test-work/jebp-export/", "(objectclass=*)"};
        assertThrows(LinkageError.class, () -> ExportAdapter.main(args));
    }
}
