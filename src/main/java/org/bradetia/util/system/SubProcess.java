package org.bradetia.util.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs external processes.
 */
public final class SubProcess {

    private SubProcess() {
    }

    /**
     * Runs a process in the current environment and working directory and waits for it.
     *
     * @see #runSynchroneousProcess(Logger, String, String[], String[], File, InputStream, PrintStream, PrintStream, long)
     */
    public static int runSynchroneousProcess(Logger log, String name, String[] cmd, InputStream in,
            PrintStream out, PrintStream err, long timeoutMillis) throws IOException {
        return runSynchroneousProcess(log, name, cmd, null, null, in, out, err, timeoutMillis);
    }

    /**
     * Runs a process and waits for it. Its input is read from <code>in</code> (<code>System.in</code>
     * is handed on to the process), its output and error output are copied to <code>out</code>
     * and <code>err</code>.
     *
     * @param log           logger for progress messages
     * @param name          name of the process, for messages
     * @param cmd           the command and its arguments
     * @param env           the environment as <code>NAME=value</code> strings, or null to inherit it
     * @param dir           the working directory, or null for the current one
     * @param timeoutMillis how long to wait for the process
     * @return the exit status of the process
     * @throws IOException the process cannot be started, or it did not end in time (it is then destroyed)
     */
    public static int runSynchroneousProcess(Logger log, String name, String[] cmd, String[] env, File dir,
            InputStream in, PrintStream out, PrintStream err, long timeoutMillis) throws IOException {
        log.debug("starting " + name + ": " + Arrays.asList(cmd));
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir);
        if (env != null) {
            Map<String, String> environment = builder.environment();
            environment.clear();
            for (String entry : env) {
                int eq = entry.indexOf('=');
                // like Runtime.exec, entries without '=' are ignored
                if (eq > 0) {
                    environment.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        if (in == System.in) {
            builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
        }
        Process process = builder.start();
        if (in != System.in) {
            copy(in, process.getOutputStream(), true);
        }
        Thread outCopier = copy(process.getInputStream(), out, false);
        Thread errCopier = copy(process.getErrorStream(), err, false);
        try {
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new IOException(name + " did not end within " + timeoutMillis + " ms");
            }
            // a child left running in the background may keep the streams open
            outCopier.join(1000);
            errCopier.join(1000);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for " + name);
        }
        int status = process.exitValue();
        log.debug(name + " ended with status " + status);
        return status;
    }

    /** The environment of the current process as a modifiable list of <code>NAME=value</code> strings. */
    public static List<String> getProcessEnv() {
        List<String> env = new ArrayList<>();
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            env.add(e.getKey() + "=" + e.getValue());
        }
        return env;
    }

    /** Copies a stream in a daemon thread until its end. */
    private static Thread copy(InputStream from, OutputStream to, boolean closeTo) {
        Thread t = new Thread(() -> {
            try {
                from.transferTo(to);
                to.flush();
                if (closeTo) {
                    to.close();
                }
            } catch (IOException e) {
                // the process has ended or closed the stream
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
