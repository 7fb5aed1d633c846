package org.bradetia.adapter.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The file export adapter program and its hidden twin FileAdapter2. */
class ExportAdapterTest {

    /**
     * The static block of the base Adapter sets a system property of hidden (empty) name, so
     * neither class can be initialised and main stops before it connects to the directory:
     * ExceptionInInitializerError on first use in a JVM, NoClassDefFoundError after that.
     */
    @Test
    void mainsAreStoppedByTheEmptyPropertyName() {
        String[] args = {"-i", "is://localhost/file-export", "-u", "u", "-w", "pw", "-p", "ship",
                "-M", "org.bradetia.mapping.PlugableOs2OsMapper$Null",
                "-t", "file:target/test-work/file-export/", "(cn=*)"};
        assertThrows(LinkageError.class, () -> ExportAdapter.main(args));
        assertThrows(LinkageError.class, () -> FileAdapter2.main(args));
    }

    /** main builds the adapter through the constructor that this PluginInfo registers. */
    @Test
    void pluginInfoDescribesTheAdapterConstructor() {
        String[] descr = ExportAdapter.PluginInfo.getConstructor().getParameterDescr();
        assertEquals("target directory URL", descr[3]);
        assertEquals(5, FileAdapter2Descriptors.getDescribedConstructor().getParameterTypes().length);
    }
}
