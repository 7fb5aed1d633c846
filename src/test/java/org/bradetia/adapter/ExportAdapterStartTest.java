package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What stops the export adapters: the class initialiser of {@link Adapter} sets a system property
 * under a hidden, empty name, so no Adapter subclass (and so no retriever's export adapter) can be
 * made, before any expiry check runs.
 */
class ExportAdapterStartTest {

    @Test
    void adapterClassesCannotBeInitialised() {
        LinkageError nullAdapter = assertThrows(LinkageError.class, () -> new ExportAdapterBase.Null(true, null));
        LinkageError nativeAdapter = assertThrows(LinkageError.class, () -> new NativeExportAdapter(true, null, null) {
            @Override
            public String getDescription() {
                return "native export adapter";
            }

            @Override
            public String getRevision() {
                return "1";
            }
        });
        for (LinkageError error : List.of(nullAdapter, nativeAdapter)) {
            // the first use in a JVM reports the initialiser's failure, later ones that the class is unusable
            if (error instanceof ExceptionInInitializerError) {
                assertEquals(IllegalArgumentException.class, error.getCause().getClass());
            } else {
                assertEquals(NoClassDefFoundError.class, error.getClass());
            }
        }
    }
}
