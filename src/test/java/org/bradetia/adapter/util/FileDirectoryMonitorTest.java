package org.bradetia.adapter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder monitor FileDirectoryMonitor (no expiry check): its main scans a folder every five
 * seconds and logs the added and changed files at debug level; it stops when interrupted.
 */
class FileDirectoryMonitorTest {
    /** The program's own fixed state file; kept as it was before the test. */
    private static final Path PPSF = Path.of("/tmp/FileDirectoryMonitor.ppsf");

    @TempDir
    Path tmp;

    /** Collects the monitor's log messages. */
    private static class Messages extends AppenderSkeleton {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        protected void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }

        int scans() {
            synchronized (lines) {
                return (int) lines.stream().filter(l -> l.startsWith("--- removed")).count();
            }
        }

        /** The file names listed under the given header in scan number n (from 0). */
        List<String> listed(int n, String header) {
            List<String> names = new ArrayList<>();
            int scan = -1;
            boolean in = false;
            synchronized (lines) {
                for (String l : lines) {
                    if (l.startsWith("checking for new files")) {
                        scan++;
                    }
                    if (!l.startsWith("  ")) {
                        in = scan == n && l.startsWith(header);
                    } else if (in) {
                        names.add(new File(l.trim().split("\t")[0]).getName());
                    }
                }
            }
            return names;
        }
    }

    private static void awaitScans(Messages m, int n) throws InterruptedException {
        for (int i = 0; i < 200 && m.scans() < n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, m.scans());
    }

    @Test
    void mainReportsAddedAndChangedFilesUntilInterrupted() throws Exception {
        byte[] saved = Files.exists(PPSF) ? Files.readAllBytes(PPSF) : null;
        Files.deleteIfExists(PPSF);
        Logger logger = Logger.getLogger(FileDirectoryMonitor.class.getName());
        Level level = logger.getLevel();
        Messages m = new Messages();
        logger.addAppender(m);
        logger.setLevel(Level.DEBUG);
        Thread monitor = new Thread(() -> FileDirectoryMonitor.main(new String[] {tmp.toString()}));
        try {
            Files.writeString(tmp.resolve("a.txt"), "a");
            Files.writeString(tmp.resolve("b.txt"), "b");
            monitor.start();
            awaitScans(m, 1);
            assertEquals(List.of("a.txt", "b.txt"), sorted(m.listed(0, "+++ added")));

            Files.writeString(tmp.resolve("c.txt"), "c");
            Files.writeString(tmp.resolve("b.txt"), "b changed");
            tmp.resolve("b.txt").toFile().setLastModified(System.currentTimeMillis() + 2000);
            awaitScans(m, 2);
            assertEquals(List.of("c.txt"), m.listed(1, "+++ added"));
            assertEquals(List.of("b.txt"), m.listed(1, "### changed"));

            monitor.interrupt();
            monitor.join(10_000);
            assertFalse(monitor.isAlive());
            assertTrue(Files.exists(PPSF));
        } finally {
            monitor.interrupt();
            logger.removeAppender(m);
            logger.setLevel(level);
            if (saved != null) {
                Files.write(PPSF, saved);
            } else {
                Files.deleteIfExists(PPSF);
            }
        }
    }

    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }
}
