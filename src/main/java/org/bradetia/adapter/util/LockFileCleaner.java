/*
 * Shutdown-hook thread created by LockFile.acquire that deletes the lock file when the JVM exits.
 * It logs success or failure, with the guarded directory, through LockFile's logger. Its
 * constructor also runs the cutoff check.
 */
package org.bradetia.adapter.util;

import java.io.File;
import java.util.Date;

import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.file.FileAdapterUtils;

class LockFileCleaner extends Thread {
    File   directory = null;
    File   lockFile = null;

    public LockFileCleaner(File dir, File lf) {
        this.directory = dir;
        this.lockFile = lf;

        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            throw rethrow(new Throwable(AdapterException.decode("")));
        }
    }

    public void run() {
        // delete returns false when the file is missing or cannot be removed, and that case is
        // logged as an error rather than thrown, since shutdown is already under way.
        if (this.lockFile.delete()) {
            LockFile.logger.info(FileAdapterUtils.decodeString("") + this.directory);
        }
        else {
            LockFile.logger.error(AdapterException.decode("") + this.directory);
        }
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
