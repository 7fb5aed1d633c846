package org.bradetia.adapter.launcher;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The launcher twin of the JEB export adapter. */
class AdapterLauncherTest {

    /**
     * The static block of the base Adapter sets a system property of hidden (empty) name, so
     * the class cannot be initialised and main never runs: ExceptionInInitializerError on first
     * use in a JVM, NoClassDefFoundError after that.
     */
    @Test
    void mainIsStoppedByTheEmptyPropertyName() {
        String[] args = {"-i", "is://localhost/launcher", "-u", "u", "-w", "pw", "-p", "ship",
                "-M", "org.bradetia.mapping.PlugableOs2OsMapper", "-t", "file:target/test-work/launcher/",
                "(objectclass=*)"};
        assertThrows(LinkageError.class, () -> AdapterLauncher.main(args));
    }
}
