/*
 * Checks `JEBProviderWrapperExport`: `main` stops at its startup check, and the wrapper, built
 * without its constructor, copies ERM objects to a target file. Objects are loaded from the sample
 * ERM file through `ObjectSetRegistry` and fed to `initiateTransaction`, `putObjects` and
 * `terminateTransaction` in that order. The output is read only after the transaction ends.
 */
package org.bradetia.adapter.jebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.bradetia.binding.erm.InformationObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/** The JEB export wrapper program: export of an ERM file. */
class JEBProviderWrapperExportTest {

    @Test
    void mainIsStoppedByTheExpiryCheck(@TempDir Path dir) {
        String[] args = {"-e", new File("samples/jebp/erm.xml").toURI().toString(),
                "-t", dir.resolve("out.xml").toUri().toString()};
        // Comparing the exact class means an `Error` or exception subclass, for example from
        // argument parsing, does not pass as the expected stop.
        Throwable stop = assertThrows(Throwable.class, () -> JEBProviderWrapperExport.main(args));
        assertEquals(Throwable.class, stop.getClass());
    }

    /**
     * Without a mapper, the objects of the ERM file are copied into the target file, which is
     * made when it does not exist; relative file: URLs are taken from the working directory.
     */
    @Test
    void exportWithoutMapperCopiesTheErmObjectsToANewFile() throws Exception {
        // `nanoTime` makes the name new on each run, so the wrapper has to create the file. Only
        // its parent folder is prepared.
        Path out = Path.of("target/test-work/jebp-export/out-" + System.nanoTime() + ".xml");
        Files.createDirectories(out.getParent());
        // Objenesis skips the constructor and its check, so every field keeps its default except
        // `targetURL`, set next.
        JEBProviderWrapperExport wrapper = new ObjenesisStd().newInstance(JEBProviderWrapperExport.class);
        java.lang.reflect.Field target = JEBProviderWrapperExport.class.getDeclaredField("targetURL");
        target.setAccessible(true);
        // `file:` followed by a relative path gives a URL resolved against the working directory.
        target.set(wrapper, new URL("file:" + out));

        URL erm = new URL("file:samples/jebp/erm.xml");
        // The current time in the registry name means each run requests a registry under a
        // different name.
        List objects = ObjectSetRegistry.getInstance("test " + Instant.now())
                .getInstance("TGEB", erm, ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null)
                .getExtent(InformationObject.class);
        wrapper.initiateTransaction();
        wrapper.putObjects(objects);
        wrapper.terminateTransaction();

        String written = Files.readString(out);
        // These are the identifiers of the two `InformationObject` entries of the sample file.
        assertTrue(written.contains("erm_/org.bradetia.binding.erm.InformationObject/hull/1"), written);
        assertTrue(written.contains("erm_/org.bradetia.binding.erm.InformationObject/deck/1"), written);
    }
}
