package org.bradetia.adapter.launcher;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The launcher twin of the JEB publisher. */
class AdapterLauncher2Test {

    /**
     * The static block of the base Adapter sets a system property of hidden (empty) name, so
     * the class cannot be initialised and main never runs: ExceptionInInitializerError on first
     * use in a JVM, NoClassDefFoundError after that.
     */
    @Test
    void mainIsStoppedByTheEmptyPropertyName() {
        String[] args = {"-i", "is://localhost/launcher2", "-u", "u", "-w", "pw", "-p", "ship",
                "-t", new File("samples/jebp/erm.xml").toURI().toString(),
                "-M", "org.bradetia.mapping.PlugableOs2OsMapper", "-1"};
        assertThrows(LinkageError.class, () -> AdapterLauncher2.main(args));
    }
}
