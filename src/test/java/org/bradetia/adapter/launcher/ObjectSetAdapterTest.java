package org.bradetia.adapter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/** The launcher twin of the JEB export wrapper: export of an ERM file. */
class ObjectSetAdapterTest {

    @Test
    void mainIsStoppedByTheExpiryCheck(@TempDir Path dir) {
        String[] args = {"-e", new File("samples/jebp/erm.xml").toURI().toString(),
                "-t", dir.resolve("out.xml").toUri().toString()};
        Throwable stop = assertThrows(Throwable.class, () -> ObjectSetAdapter.main(args));
        assertEquals(Throwable.class, stop.getClass());
    }

    /**
     * Opening the target set reads a property of hidden (empty) name, which stops the export;
     * with the target set in place, the objects of the ERM file are copied into the target file.
     */
    @Test
    void exportWithoutMapperCopiesTheErmObjects(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.xml");
        Files.writeString(out, "<objectset rcid=\"trg\"/>");
        URL target = out.toUri().toURL();
        ObjectSetAdapter adapter = new ObjenesisStd().newInstance(ObjectSetAdapter.class);
        set(ObjectSetAdapter.class, adapter, "target", target);
        assertThrows(IllegalArgumentException.class, adapter::initiateTransaction);

        ObjectSetRegistry registry = ObjectSetRegistry.getInstance("test " + Instant.now());
        set(ObjectSetAdapter.class, adapter, "objectSet", registry.getInstance("TGEB", target,
                ObjectSet.OpMode.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null));
        set(NativeSystemWrapperExport.class, adapter, "inTransaction", true);
        List objects = registry.getInstance("TGEB", new File("samples/jebp/erm.xml").toURI().toURL(),
                ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null).getExtent(InformationObject.class);
        adapter.putObjects(objects);
        adapter.terminateTransaction();

        String written = Files.readString(out);
        assertTrue(written.contains("erm_/org.bradetia.binding.erm.InformationObject/hull/1"), written);
        assertTrue(written.contains("erm_/org.bradetia.binding.erm.InformationObject/deck/1"), written);
    }

    private static void set(Class<?> cls, Object obj, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }
}
