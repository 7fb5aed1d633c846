package org.bradetia.adapter.file;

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

import org.bradetia.binding.erm.InformationObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.base.FileSupplierI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/** The export wrapper programs: an ERM XML file to a target file. */
class FileWrapperExportTest {

    /** Both mains stop at an expiry check (the wrapper's base constructor, main's first line). */
    @Test
    void mainsAreStoppedByTheExpiryCheck(@TempDir Path dir) {
        String erm = new File("samples/file/erm.xml").toURI().toString();
        String target = dir.toUri().toString();
        Throwable stop = assertThrows(Throwable.class,
                () -> FileWrapperExport.main(new String[]{"-e", erm, "-t", target}));
        assertEquals(Throwable.class, stop.getClass());
        stop = assertThrows(Throwable.class,
                () -> FileSystemAdapter2.main(new String[]{"-e", erm, "-t", target}));
        assertEquals(Throwable.class, stop.getClass());
    }

    /** Without a mapper, the objects of the ERM file are copied into the supplied file. */
    @Test
    void exportWithoutMapperWritesTheErmObjects(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.xml");
        FileWrapperExport wrapper = new ObjenesisStd().newInstance(FileWrapperExport.class);
        set(wrapper, "targetDirURL", dir.toUri().toURL());
        set(wrapper, "fs", (FileSupplierI) d -> new File(d, "out.xml"));

        wrapper.initiateTransaction();
        wrapper.putObjects(ermObjects());
        wrapper.terminateTransaction();

        String written = Files.readString(out);
        assertTrue(written.contains("file_/org.bradetia.binding.erm.InformationObject/keel/1"), written);
        assertTrue(written.contains("file_/org.bradetia.binding.erm.InformationObject/mast/1"), written);
    }

    /** A mapper class that is no mapper fails the put, so no empty export is written as if it worked. */
    @Test
    void exportWithAClassThatIsNoMapperFails(@TempDir Path dir) throws Exception {
        FileWrapperExport wrapper = new ObjenesisStd().newInstance(FileWrapperExport.class);
        set(wrapper, "targetDirURL", dir.toUri().toURL());
        set(wrapper, "fs", (FileSupplierI) d -> new File(d, "out.xml"));
        set(wrapper, "mcn", String.class.getName());

        wrapper.initiateTransaction();
        assertThrows(Throwable.class, () -> wrapper.putObjects(ermObjects()));
    }

    /** The twin reads its binding type from a system property of hidden (empty) name. */
    @Test
    void twinTransactionIsStoppedByTheEmptyPropertyName(@TempDir Path dir) throws Exception {
        FileSystemAdapter2 wrapper = new ObjenesisStd().newInstance(FileSystemAdapter2.class);
        set(wrapper, "url", dir.toUri().toURL());
        set(wrapper, "fileSupplier", (FileSupplierI) d -> new File(d, "out.xml"));
        assertThrows(IllegalArgumentException.class, wrapper::initiateTransaction);
    }

    private static List ermObjects() throws Exception {
        URL erm = new File("samples/file/erm.xml").toURI().toURL();
        return ObjectSetRegistry.getInstance("test " + Instant.now())
                .getInstance("TGEB", erm, ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null)
                .getExtent(InformationObject.class);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
