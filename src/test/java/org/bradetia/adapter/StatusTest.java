package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/** The status file of an adapter: properties and the contributors of published objects. */
class StatusTest {

    @TempDir
    Path tmp;

    @Test
    void mainStopsAtItsExpiryCheck() {
        Throwable stop = assertThrows(Throwable.class, () -> Status.main(new String[0]));
        assertEquals(Throwable.class, stop.getClass());
    }

    /** A status as its constructor leaves it, on a data file of its own (the hidden name is empty). */
    private Status status(File dataFile) throws Exception {
        Status s = new ObjenesisStd().newInstance(Status.class);
        set(s, "ownerId", "rcid-1");
        set(s, "properties", new Properties());
        set(s, "dataFile", dataFile);
        set(s, "baseDir", dataFile.getParentFile());
        set(s, "lockTimeoutMillis", Long.MAX_VALUE);
        return s;
    }

    /** The lock as acquireLock leaves it (its hidden name would be the folder itself). */
    private File hold(Status s) throws Exception {
        File lock = tmp.resolve("status.lock").toFile();
        Files.writeString(lock.toPath(), s.toString());
        set(s, "lockFile", lock);
        // the hook (its constructor has the expiry check) is only removed again, never run
        set(s, "shutdownHook", new ObjenesisStd().newInstance(LockFileDeleter.class));
        return lock;
    }

    @Test
    void saveMergesWhatAnotherHolderStored() throws Exception {
        File data = tmp.resolve("status").toFile();
        Status first = status(data);
        hold(first);
        first.setProperty("a", "1");
        first.setProperty("c", "1");
        first.save();

        Status second = status(data);
        File lock = hold(second);
        boolean[] lockedWhileWritten = {false};
        set(second, "properties", new Properties() {
            @Override
            public void store(OutputStream out, String comments) throws IOException {
                lockedWhileWritten[0] = lock.exists();
                super.store(out, comments);
            }
        });
        second.putEntry("b", "2");
        second.putEntry("c", "2");
        second.save();
        assertTrue(lockedWhileWritten[0]);
        assertFalse(lock.exists());

        Properties onDisk = new Properties();
        try (InputStream in = new FileInputStream(data)) {
            onDisk.load(in);
        }
        assertEquals("1", onDisk.getProperty("a"));
        assertEquals("2", onDisk.getProperty("b"));
        assertEquals("2", onDisk.getProperty("c"));
    }

    @Test
    void aForcedReleaseAfterAFailedAcquireDropsTheLock() throws Exception {
        File dir = tmp.resolve("other").toFile();
        dir.mkdir();
        Files.writeString(dir.toPath().resolve("status"), "held by another");
        Status s = status(new File(dir, "status"));
        // the lock's hidden name is empty, so the lock is the folder and another holds it
        Thread.currentThread().interrupt();
        Throwable stop = assertThrows(Throwable.class, () -> s.acquireLock(1));
        assertEquals(Throwable.class, stop.getClass());
        s.releaseLock(true);
        assertFalse(s.lockExists());
    }

    @Test
    void contributorsOfPublishedObjectsAreStoredAndLoaded() throws Exception {
        File data = tmp.resolve("status").toFile();
        POID poid = new POID("rcid-1", "Ship", "s1", "1");
        InformationObject io = (InformationObject) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {InformationObject.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getPOID": return poid;
                    case "getContributors": return List.of("alice", "bob");
                    default: throw new UnsupportedOperationException(m.getName());
                }
            });
        Status publisher = status(data);
        hold(publisher);
        publisher.storeContributors(io);

        Status reader = status(data);
        hold(reader);
        Map contributors = reader.loadContributors();
        assertEquals(Map.of(poid.toString(), List.of("alice", "bob")), contributors);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = Status.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
