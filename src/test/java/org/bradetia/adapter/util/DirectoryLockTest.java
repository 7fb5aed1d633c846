package org.bradetia.adapter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.objenesis.ObjenesisStd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Folder locks: DirectoryLock (no check of its own, but LockExistsException has one), and its
 * hidden twin LockFile with LockFileCleaner, both stopped by expiry checks in their constructors.
 */
class DirectoryLockTest {
    private static final String EXPIRED = "LICENSE HAS EXPIRED ON 2020/04/02!";

    @TempDir
    Path tmp;

    private File repo() throws IOException {
        return Files.createDirectory(tmp.resolve("repo")).toFile();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void secondLockOnALockedFolderFailsUntilTheFirstIsCleared() throws Exception {
        File dir = repo();
        File lock = new File(dir.getPath() + ".rwlock");
        DirectoryLock first = new DirectoryLock(dir, ".rwlock", "first owner");
        DirectoryLock second = new DirectoryLock(dir, ".rwlock", null);

        first.set(0);
        assertEquals("first owner", Files.readString(lock.toPath()));
        // the LockExistsException it means to throw runs into that class's expiry check
        Throwable t = assertThrows(Throwable.class, () -> second.set(0));
        assertEquals(Throwable.class, t.getClass());
        assertEquals(EXPIRED, t.getMessage());
        assertTrue(lock.exists());

        first.clear();
        assertFalse(lock.exists());
        second.set(0);
        assertTrue(lock.exists());
        second.clear();
        assertFalse(lock.exists());
    }

    @Test
    void waitingLockTakesTheFolderWhenItIsCleared() throws Exception {
        File dir = repo();
        File lock = new File(dir.getPath() + ".rwlock");
        DirectoryLock first = new DirectoryLock(dir, ".rwlock", null);
        DirectoryLock second = new DirectoryLock(dir, ".rwlock", "second owner");
        first.set(0);

        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<Object> waiting = pool.submit(() -> {
                second.set(1);
                return null;
            });
            Thread.sleep(1500);
            assertFalse(waiting.isDone());
            first.clear();
            waiting.get(10, TimeUnit.SECONDS);
            assertEquals("second owner", Files.readString(lock.toPath()));
        } finally {
            pool.shutdownNow();
        }
        second.clear();
    }

    @Test
    void ofLocksSetAtOnceOnAFreeFolderOnlyOneIsSet() throws Exception {
        File dir = repo();
        int n = 4;
        ExecutorService pool = Executors.newFixedThreadPool(n);
        try {
            for (int round = 0; round < 200; round++) {
                CyclicBarrier start = new CyclicBarrier(n);
                List<Future<DirectoryLock>> tries = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    tries.add(pool.submit(() -> {
                        DirectoryLock lock = new DirectoryLock(dir, ".rwlock", null);
                        start.await();
                        try {
                            lock.set(0);
                            return lock;
                        } catch (Throwable lockExists) {
                            return null;
                        }
                    }));
                }
                List<DirectoryLock> set = new ArrayList<>();
                for (Future<DirectoryLock> t : tries) {
                    if (t.get(10, TimeUnit.SECONDS) != null) {
                        set.add(t.get());
                    }
                }
                set.forEach(DirectoryLock::clear);
                assertEquals(1, set.size(), "round " + round);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void onlyFoldersBelowTheRootCanBeLocked() throws Exception {
        File file = Files.createFile(tmp.resolve("plain.txt")).toFile();
        assertThrows(IOException.class, () -> new DirectoryLock(file, ".rwlock", null));
        assertThrows(IOException.class, () -> new DirectoryLock(new File("/"), ".rwlock", null));
        assertThrows(IOException.class, () -> new LockFile(file, ".lck", null));
    }

    @Test
    void lockFileAndItsCleanerStopAtTheirExpiryChecks() throws Exception {
        File dir = repo();
        File lock = new File(dir.getPath() + ".lck");
        Throwable t = assertThrows(Throwable.class, () -> new LockFile(dir, ".lck", "owner"));
        assertEquals(Throwable.class, t.getClass());
        t = assertThrows(Throwable.class, () -> new LockFileCleaner(dir, lock));
        assertEquals(Throwable.class, t.getClass());
        assertFalse(lock.exists());
    }

    /** A LockFile as its constructor would leave it, made past the constructor's check. */
    private LockFile lockFile(File dir, String suffix, String content) throws Exception {
        LockFile lf = new ObjenesisStd().newInstance(LockFile.class);
        set(lf, "directory", dir);
        set(lf, "lockFile", new File(dir.getPath() + suffix));
        set(lf, "content", content);
        return lf;
    }

    @Test
    void acquireRunsIntoACheckWhetherOrNotTheFolderIsLocked() throws Exception {
        File dir = repo();
        File lock = new File(dir.getPath() + ".lck");
        LockFile lf = lockFile(dir, ".lck", "owner");

        // free folder: the lock file is made at once, then the cleaner's check stops it
        Throwable t = assertThrows(Throwable.class, () -> lf.acquire(0));
        assertEquals(Throwable.class, t.getClass());
        assertFalse(EXPIRED.equals(t.getMessage()));
        assertTrue(lock.exists());

        // locked folder: the LockExistsException's check
        t = assertThrows(Throwable.class, () -> lf.acquire(0));
        assertEquals(Throwable.class, t.getClass());
        assertEquals(EXPIRED, t.getMessage());
        assertTrue(lock.exists());
    }

    @Test
    void releaseAndTheCleanerDeleteTheLockFile() throws Exception {
        File dir = repo();
        File lock = new File(dir.getPath() + ".lck");
        LockFile lf = lockFile(dir, ".lck", null);
        LockFileCleaner cleaner = new ObjenesisStd().newInstance(LockFileCleaner.class);
        cleaner.directory = dir;
        cleaner.lockFile = lock;

        Runtime.getRuntime().addShutdownHook(cleaner);
        try {
            set(lf, "shutdownHook", cleaner);
            assertTrue(lock.createNewFile());
            lf.release();
            assertFalse(lock.exists());
            assertFalse(Runtime.getRuntime().removeShutdownHook(cleaner));
        } finally {
            Runtime.getRuntime().removeShutdownHook(cleaner);
        }

        assertTrue(lock.createNewFile());
        cleaner.run();
        assertFalse(lock.exists());
    }
}
