package org.bradetia.adapter.jebp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The JEB publisher program: poll a source and publish it into the directory. */
class PublisherTest {

    /**
     * The static block of the base Adapter sets a system property of hidden (empty) name, so
     * the class cannot be initialised and main never runs: ExceptionInInitializerError on first
     * use in a JVM, NoClassDefFoundError after that.
     */
    @Test
    void mainIsStoppedByTheEmptyPropertyName() {
        String[] args = {"-i", "is://localhost/jebp-publisher", "-u", "u", "-w", "pw", "-p", "ship",
                "-t", new File("samples/jebp/erm.xml").toURI().toString(),
                "-M", "org.bradetia.mapping.PlugableOs2OsMapper", "-1"};
        assertThrows(LinkageError.class, () -> Publisher.main(args));
    }
}
