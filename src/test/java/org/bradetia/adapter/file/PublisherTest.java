package org.bradetia.adapter.file;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The file publisher program and its hidden twin FileAdapter. */
class PublisherTest {

    /**
     * Both are Adapters, whose static block sets a system property of hidden (empty) name, so
     * the classes cannot be initialised and main never runs (FileAdapter's own expiry check
     * inside main is not reached either).
     */
    @Test
    void mainsAreStoppedByTheEmptyPropertyName() {
        String rep = new File("samples/file/rep").toURI().toString();
        String[] args = {"-i", "is://localhost/file-publish", "-u", "u", "-w", "pw", "-p", "ship",
                "-r", rep, "-M", "org.bradetia.mapping.PlugableOs2OsMapper$Null", "-1"};
        assertThrows(LinkageError.class, () -> Publisher.main(args));
        assertThrows(LinkageError.class, () -> FileAdapter.main(args));
    }
}
