/*
 * Runs FileLoader end to end against a fresh temporary root, watched folder `in` and repository
 * `rep`. Each test starts `FileLoader.main` with a repository URL, a handler class, and either
 * command-line watch options or a configuration file. `main` leaves `FileLoader.FileMonitor`
 * threads running, so the tests find them among all live threads, poll until the expected gzip
 * datasets appear, then interrupt and join them. `stop` also clears the `org.bradetia` system
 * properties so the next test starts clean. The last test calls `TextFileHandler` directly, with
 * its repository given by system property.
 */
package org.bradetia.adapter.file.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoaderTest {

    /**
     * JUnit gives each test an empty directory; `in`, `rep` and the root below which the status
     * directory is made are all derived from it in `folders`.
     */
    @TempDir
    Path tmp;
    Path in;
    Path rep;

    @BeforeEach
    void folders() throws Exception {
        // the status directory goes below org.bradetia.root
        System.setProperty("org.bradetia.root", tmp.resolve("root").toString());
        in = Files.createDirectory(tmp.resolve("in"));
        rep = Files.createDirectory(tmp.resolve("rep"));
    }

    /**
     * Runs after each test and is also called by `awaitRepository`, so it can run twice. The
     * second pass joins only monitors still alive.
     */
    @AfterEach
    void stop() throws Exception {
        for (Thread t : monitors()) {
            t.interrupt();
            t.join(10000);
        }
        // Removes every setting with this prefix, such as the repository set in the last test, so
        // a later `main` does not pick it up.
        System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("org.bradetia.adapter.file."))
                .forEach(System::clearProperty);
        System.clearProperty("org.bradetia.root");
    }

    /**
     * `main` hands back no thread references, so the monitors are found by their type in a
     * snapshot of all live threads.
     */
    private static List<Thread> monitors() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FileLoader.FileMonitor)
                .collect(Collectors.toList());
    }

    /**
     * Copies the samples flat into the watched folder. `Files.copy` throws if a name already
     * exists there.
     */
    private void copySamples() throws Exception {
        try (Stream<Path> files = Files.list(Path.of("samples/loader/in"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, in.resolve(f.getFileName()));
            }
        }
    }

    /** Waits until the repository holds these files and the monitors sleep, then stops them. */
    private void awaitRepository(String... names) throws Exception {
        // Gives the monitors 20 seconds. Polling goes on until every named file exists and each
        // monitor is in `TIMED_WAITING`, that is, sleeping between passes. A timeout is not
        // reported here; the assertions after it fail instead.
        long end = System.currentTimeMillis() + 20000;
        while ((!Stream.of(names).allMatch(n -> Files.exists(rep.resolve(n)))
                || !monitors().stream().allMatch(t -> t.getState() == Thread.State.TIMED_WAITING))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        stop();
    }

    private List<String> repository() throws Exception {
        try (Stream<Path> files = Files.list(rep)) {
            // Names starting with "." are dropped, so only dataset files are compared, in sorted
            // order.
            return files.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** The Document of a gzip-compressed dataset in the repository, as "title: text". */
    private String document(String name) throws Exception {
        // A stored dataset is gzip-compressed XML whose root must be `dataset` and whose first
        // child element is the `Document`.
        try (GZIPInputStream gz = new GZIPInputStream(new FileInputStream(rep.resolve(name).toFile()))) {
            Element ds = new Builder().build(gz).getRootElement();
            assertEquals("dataset", ds.getLocalName());
            Element doc = ds.getChildElements().get(0);
            return doc.getAttributeValue("title") + ": " + doc.getValue().trim();
        }
    }

    @Test
    void loadsTheNewFilesOfAWatchedFolderThroughScriptAndHandlerIntoTheRepository() throws Exception {
        copySamples();
        // `-I 1` sets the polling interval and `--file` takes a comma-separated wildcard list. The
        // last argument is the watched folder.
        FileLoader.main(new String[] {"-r", rep.toUri().toString(), "-H", TextFileHandler.class.getName(),
                "--file", "*.txt,*.md", "--script", "samples/loader/loader.bsh", "-I", "1", in.toString()});
        awaitRepository("report.xml.gz", "minutes.xml.gz", "agenda.xml.gz");

        // both wildcards of the list select files, notes.tmp is left out
        assertEquals(List.of("agenda.xml.gz", "minutes.xml.gz", "report.xml.gz"), repository());
        assertEquals("report: Quarterly report: all ships in port.", document("report.xml.gz"));
        assertEquals("agenda: Agenda: crew change, dry dock.", document("agenda.xml.gz"));
    }

    @Test
    void aFileTheHandlerRefusesEndsTheMonitorAtTheExpiryCheckOfFileHandlerException() throws Exception {
        Files.createFile(in.resolve("empty.txt"));
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The monitor fails on its own thread, so its throwable is caught by a default handler.
        // The handler in place before is restored in `finally` so later tests keep the usual
        // behaviour.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            FileLoader.main(new String[] {"-r", rep.toUri().toString(), "-H", TextFileHandler.class.getName(),
                    "--file", "*.txt", "--script", "samples/loader/loader.bsh", "-I", "1", in.toString()});
            // Joins without interrupting, so the thread must end by itself, through the uncaught
            // throwable.
            for (Thread t : monitors()) {
                t.join(20000);
                assertFalse(t.isAlive());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // the handler's FileHandlerException cannot be made after 2020-04-02: its constructor
        // throws a plain Throwable, which ends the monitor thread
        assertEquals(1, uncaught.size());
        assertEquals(Throwable.class, uncaught.get(0).getClass());
        assertEquals(List.of(), repository());
        Properties status = new Properties();
        try (Stream<Path> files = Files.walk(tmp.resolve("root"))) {
            // The status file is searched for below the root because its folder is chosen by
            // `FileLoader`. `get()` fails the test if none was written.
            File statusFile = files.filter(p -> p.endsWith("status.prop")).findFirst().get().toFile();
            try (FileInputStream s = new FileInputStream(statusFile)) {
                status.load(s);
            }
        }
        // the check is not saved, so the file is offered again on the next start
        assertEquals("0", status.getProperty("org.bradetia.adapter.file.loader.1.lastCheck"));
    }

    @Test
    void aConfigurationFileTakesTheDefaultHandlerFromTheCommandLine() throws Exception {
        copySamples();
        // Every key carries the prefix `docs.`, and the watched folder is given as a URL. No
        // handler key is set, so the one from `-H` is used.
        Path cfg = Files.write(tmp.resolve("loader.properties"), List.of(
                "docs.rooturl=" + in.toUri(),
                "docs.file=*.txt",
                "docs.script=samples/loader/loader.bsh",
                "docs.interval=1"));
        FileLoader.main(new String[] {"-r", rep.toUri().toString(), "-H", TextFileHandler.class.getName(),
                "-C", cfg.toUri().toString()});
        awaitRepository("report.xml.gz", "minutes.xml.gz");

        assertEquals(List.of("minutes.xml.gz", "report.xml.gz"), repository());
    }

    @Test
    void aDataSetThatCannotBeWrittenFailsTheHandler() throws Exception {
        // The handler is built directly rather than by `main`, so the repository folder comes from
        // this system property, which `stop` clears afterwards.
        System.setProperty("org.bradetia.adapter.file.repository", rep.toString());
        Path report = Files.writeString(in.resolve("report.txt"), "Quarterly report");
        Properties props = new Properties();
        props.setProperty("title", "report");
        props.setProperty("uri", "2020/report.xml.gz");
        props.setProperty("schema", "samples/loader/document.xsd");
        // no folder 2020 in the repository: the data set cannot be stored, and the handler fails
        // with an AdapterException, whose constructor throws a plain Throwable after 2020-04-02
        Throwable failure = assertThrows(Throwable.class, () -> new TextFileHandler().handleFile(report.toFile(), props));
        assertEquals(Throwable.class, failure.getClass());
        assertEquals(List.of(), repository());
    }
}
