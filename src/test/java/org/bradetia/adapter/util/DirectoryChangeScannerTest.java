package org.bradetia.adapter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.objenesis.ObjenesisStd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DirectoryChangeScanner, the hidden twin of FileDirectoryMonitor: its main and constructor
 * stop at expiry checks; behind them, the scan of new, changed and deleted files.
 */
class DirectoryChangeScannerTest {

    @TempDir
    Path tmp;

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = DirectoryChangeScanner.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void mainAndConstructorStopAtExpiryChecks() {
        String dir = tmp.toString();
        Throwable t = assertThrows(Throwable.class, () -> DirectoryChangeScanner.main(new String[] {dir}));
        assertEquals(Throwable.class, t.getClass());
        t = assertThrows(Throwable.class, () -> new DirectoryChangeScanner(tmp.toFile(), null, null, null));
        assertEquals(Throwable.class, t.getClass());
    }

    @Test
    void scanReportsNewChangedAndDeletedFilesAndSavesItsState() throws Exception {
        File dir = Files.createDirectory(tmp.resolve("watched")).toFile();
        File state = tmp.resolve("scan.state").toFile();
        DirectoryChangeScanner scanner = new ObjenesisStd().newInstance(DirectoryChangeScanner.class);
        set(scanner, "directory", dir);
        set(scanner, "filePrefix", "dcs");
        set(scanner, "currentFiles", new Vector());
        set(scanner, "callbackClass", LastModifiedSorter.class);
        set(scanner, "callbackMethod", LastModifiedSorter.class.getDeclaredMethod("A", List.class));

        long t0 = System.currentTimeMillis() - 600_000;
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        Files.writeString(a.toPath(), "a");
        Files.writeString(b.toPath(), "b");
        a.setLastModified(t0 + 2000);
        b.setLastModified(t0 + 1000);

        List[] r = scanner.scanChanges(t0 + 10_000, state);
        assertEquals(List.of(b, a), r[0]); // new, oldest first
        assertEquals(List.of(), r[1]);
        assertEquals(List.of(), r[2]);

        File c = new File(dir, "c.txt");
        Files.writeString(c.toPath(), "c");
        c.setLastModified(t0 + 15_000);
        b.setLastModified(t0 + 12_000);
        r = scanner.scanChanges(t0 + 20_000, null);
        assertEquals(List.of(c), r[0]);
        assertEquals(List.of(b), r[1]);
        assertEquals(List.of(), r[2]);

        assertEquals(true, a.delete());
        r = scanner.scanChanges(t0 + 30_000, null);
        assertEquals(List.of(), r[0]);
        assertEquals(List.of(), r[1]);
        assertEquals(List.of(a), r[2]);

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(state))) {
            assertEquals((t0 + 30_000) / 1000, in.readLong() / 1000);
            assertEquals(List.of(b, c), in.readObject());
        }
    }
}
