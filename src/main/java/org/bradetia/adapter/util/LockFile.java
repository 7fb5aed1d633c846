/*
 * Guards a directory with a marker file beside it, named by the directory path plus a suffix.
 * acquire creates the file atomically, optionally polling until another holder removes it. It then
 * registers a LockFileCleaner shutdown hook and writes the optional content. release deletes the
 * file and drops the hook, so it must follow a successful acquire on the same instance.
 */
package org.bradetia.adapter.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileHandlerRuntimeException;
import org.bradetia.mapping.DatasetMapper2;

public class LockFile {
    /**
     * Package-visible so LockFileCleaner logs through the same logger.
     */
    static Logger logger                    = Logger.getLogger("");

    /**
     * Set by acquire and cleared by release; release passes it to removeShutdownHook, which throws
     * NullPointerException if it is still null.
     */
    private Thread    shutdownHook   = null;

    private File    directory = null;
    private File    lockFile  = null;
    private String  content   = null;

    public void release() {
        lockFile.delete();
        Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
        this.shutdownHook = null;
    }

    public void acquire(int waitTime)
    throws InterruptedException, IOException, LockExistsException {
        if (LockFile.logger.isDebugEnabled()) {
            LockFile.logger.debug(FileHandlerRuntimeException.decodeString("") + this.directory);
        }

        // createNewFile checks and creates in one atomic step, so two callers cannot both succeed
        // for the same path.
        if (!this.lockFile.createNewFile()) {
            // A waitTime of 0 fails at once instead of polling.
            if (waitTime == 0) {
                throw new LockExistsException(DatasetMapper2.decodeString(""));
            }

            // Retries with no upper bound, sleeping waitTime seconds each time (waitTime 5 gives
            // 5000 ms). An interrupt ends the wait with InterruptedException.
            while (!this.lockFile.createNewFile()) {
                LockFile.logger.info(FileHandlerRuntimeException.decodeString("") + this.directory +
                             DatasetMapper2.decodeString(""));
                Thread.currentThread();
                Thread.sleep(1000 * waitTime);
            }
        }

        // Registered only once the file is ours, so a JVM exit without release still deletes it.
        this.shutdownHook = new LockFileCleaner(this.directory, this.lockFile);
        Runtime.getRuntime().addShutdownHook(this.shutdownHook);

        //
        // Write content if any
        //
        if (this.content != null) {
            OutputStream fos = new FileOutputStream(this.lockFile);
            try {
                // getBytes uses the platform default charset.
                fos.write(this.content.getBytes());
            } finally {
                fos.close();
            }
        }
    }

    public File getDirectory() {
        return this.directory;
    }

    /**
     * A root directory has no parent, so it has nowhere to hold the sibling lock file and is
     * rejected.
     */
    public LockFile(File dir, String suffix, String content)
        throws IOException {
        this.shutdownHook = null;

        if (!dir.isDirectory()) {
            throw new IOException(FileHandlerRuntimeException.decodeString("") + dir);
        }
        else if (dir.getParentFile() == null) {
            throw new IOException(DatasetMapper2.decodeString("") + dir);
        }

        this.directory = dir;
        // Appends the suffix to the path itself, so the file sits beside the directory: "/data/in"
        // with ".lock" gives "/data/in.lock".
        this.lockFile = new File(dir.getPath() + suffix);
        this.content = content;

        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            throw rethrow(new Throwable(FileHandlerRuntimeException.decodeString("")));
        }
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
