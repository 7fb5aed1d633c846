/*
 * Runs a background pass, once or repeatedly, over a configured base file or directory, and keeps
 * timestamped snapshot files beside the source file so each pass can be compared with the last
 * one. run calls refresh under the thread's own monitor and then sleeps for the configured
 * interval. refresh names a new temp file from the current time and walks the base entry with
 * processEntry. Matching entries go to a PropertiesFileLoader, and other directories go to a
 * DirectoryChangeScanner that gets both the previous output file and the temp file. After a
 * successful pass the temp file becomes the output file, and updateTimestamps writes the new
 * timestamp back into the source file.
 */
package org.bradetia.adapter.file.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.adapter.util.DirectoryChangeScanner;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.conv.URLnameMapper;

class DirectoryLoaderThread extends Thread {
    private Stack ndcStack;
    private Logger logger = Logger.getLogger(MappingException.decryptString(""));
    final DirectoryLoader loader;
    private LoaderConfig settings = null;
    private final File sourceFile;
    /**
     * Snapshot from the last successful pass; the constructor names it from the configuration's
     * last-modified time, and refresh replaces it with tempFile.
     */
    private File outputFile;
    private String baseName;
    private boolean runOnce;
    /**
     * Snapshot being written by the current pass; null until the first refresh.
     */
    private File tempFile;
    private FileProcessor processor;

    DirectoryLoaderThread(DirectoryLoader owner, LoaderConfig config, String name, File source, boolean once, Stack stack) {
        super();
        this.loader = owner;
        try {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(String.valueOf(new StringBuilder().insert(0, AdapterNotificationEvent.decodeString("")).append(name)));
            }
            this.ndcStack = stack;
            this.settings = config;
            this.sourceFile = source;
            this.runOnce = once;
            this.baseName = name;
            // The starting snapshot is named from the stored last-modified value, so the first
            // pass compares against the snapshot recorded by earlier runs.
            this.outputFile = this.timestampedFile(source.getParentFile(), name, config.getLastModified());
            this.processor = new PropertiesFileLoader(config, once);
            // Refuses to start after a fixed expiry date.
            Date expiry = new Date(1585778400799L);
            if (new Date().after(expiry)) {
                throw new Throwable(MappingException.decryptString(""));
            }
        }
        catch (Throwable thrown) {
            // The original throwable propagates unchanged, checked or not; the returned value is
            // never produced.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Example: with baseName "feed" and the current time 2000, tempFile is named from "feed", a
     * fixed string and 2000, while outputFile still carries the older timestamp.
     */
    private void refresh() {
        long now = System.currentTimeMillis();
        long lastModified = this.settings.getLastModified();
        this.tempFile = this.timestampedFile(this.sourceFile.getParentFile(), this.baseName, now);
        try {
            this.processEntry(this.settings.getBaseFile(), now, lastModified);
            // This is reached only if processEntry returned without a FileLoaderException, so a
            // failing pass leaves the stored timestamp and outputFile as they were.
            this.settings.setLastModified(now);
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append((Object)this.outputFile).append(
                        MappingException.decryptString(""))));
            }
            if (this.outputFile.exists() && !this.outputFile.delete()) {
                this.logger.warn(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append((Object)this.outputFile)));
            }
            // The new snapshot becomes the baseline that the next pass's scanner compares against.
            this.outputFile = this.tempFile;
        }
        catch (FileLoaderException fileLoaderException) {
            this.logger.error(String.valueOf(new StringBuilder().insert(0, MappingException.decryptString("")).append(this.baseName).append(AdapterNotificationEvent.decodeString("")).append(fileLoaderException.getMessage())), (Throwable)fileLoaderException);
            // Only when a system property holds one particular value does a failure delete the
            // output snapshot and stop the thread; otherwise it is just logged and the next pass
            // retries.
            if (System.getProperty(MappingException.decryptString(""), AdapterNotificationEvent.decodeString("")).equals(MappingException.decryptString(""))) {
                if (this.outputFile.exists()) {
                    this.outputFile.delete();
                }
                this.logger.info(AdapterNotificationEvent.decodeString(""));
                this.logger.error(MappingException.decryptString(""));
                this.interrupt();
            }
        }
        // The timestamp is written back only in repeating mode and only while the thread has not
        // been stopped.
        if (!(this.runOnce || this.isInterrupted())) {
            this.logger.info(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString(""))));
            this.updateTimestamps();
        }
    }

    String getBaseName() {
        return this.baseName;
    }

    @Override
    public synchronized void interrupt() {
        File file = this.timestampedFile(this.sourceFile.getParentFile(), this.baseName, this.settings.getLastModified());
        if (!this.outputFile.getName().equals(file.getName()) && this.outputFile.exists()) {
            if (!this.outputFile.delete()) {
                this.logger.warn(String.valueOf(new StringBuilder().insert(0, this.baseName).append(MappingException.decryptString("")).append(this.outputFile.getName())));
            }
            // Dropping the reference means a later interrupt won't try to delete the same file
            // again.
            this.outputFile = null;
        }
        if (this.tempFile != null && !this.tempFile.getName().equals(file.getName()) && this.tempFile.exists()) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append(this.tempFile.getName()).append(MappingException.decryptString(""))));
            }
            if (!this.tempFile.delete()) {
                this.logger.warn(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append(this.tempFile.getName())));
            }
            this.tempFile = null;
        }
        super.interrupt();
    }

    private File timestampedFile(File dir, String name, long timestamp) {
        // The name, a fixed string and the timestamp are joined and passed through
        // URLnameMapper.string2url to form the file name.
        name = URLnameMapper.string2url(String.valueOf(new StringBuilder().insert(0, name).append(MappingException.decryptString("")).append(timestamp)));
        return new File(dir, name);
    }

    /**
     * Returns the newest modification time in the tree, including the directory's own. Example: a
     * directory at 100 holding a file at 300 and a subdirectory whose file is at 250 gives 300.
     */
    private long latestModified(File file) {
        long latest = file.lastModified();
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; ++i) {
            long modified = files[i].isFile() ? files[i].lastModified() : this.latestModified(files[i]);
            if (latest >= modified) continue;
            latest = modified;
        }
        return latest;
    }

    void updateTimestamps() {
        File file = this.sourceFile;
        // Locking the File object means any other code that locks the same instance can't rewrite
        // it at the same time.
        synchronized (file) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new FileReader(this.sourceFile));
                // The value of this system property is appended after every line that is written
                // back.
                String string = System.getProperty(AdapterNotificationEvent.decodeString(""));
                String prefix = String.valueOf(new StringBuilder().insert(0, this.baseName).append(MappingException.decryptString("")));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // A line starting with this thread's prefix is replaced with the prefix and
                    // the current last-modified value, so a line with the prefix followed by 500
                    // becomes the prefix followed by 1000. All other lines are copied unchanged.
                    if (line.startsWith(prefix)) {
                        stringBuilder.append(prefix).append(String.valueOf(this.settings.getLastModified())).append(string);
                        continue;
                    }
                    stringBuilder.append(line).append(string);
                }
                bufferedReader.close();
                // The whole file is rebuilt in memory first and only then overwritten, so reading
                // is finished before the writer truncates the file.
                PrintWriter printWriter = new PrintWriter(new FileWriter(this.sourceFile));
                printWriter.print(stringBuilder.toString());
                printWriter.flush();
                printWriter.close();
            }
            catch (Exception exception) {
                this.logger.error(String.valueOf(new StringBuilder().insert(0, AdapterNotificationEvent.decodeString("")).append(this.baseName).append(MappingException.decryptString("")).append(exception.getMessage())), (Throwable)exception);
                // Interrupting here also runs the snapshot cleanup in the overridden interrupt.
                this.interrupt();
            }
        }
    }

    @Override
    public void run() {
        NDC.inherit(this.ndcStack);
        // Inheriting the creator's NDC stack first lets this thread's log lines carry the parent's
        // context under the base-file entry; the pop at the end removes it.
        NDC.push(String.valueOf(new StringBuilder().insert(0, AdapterNotificationEvent.decodeString("")).append(this.settings.getBaseFile())));
        // The depth is added to the inherited priority, and the sum must stay within Thread's
        // priority range or setPriority throws.
        this.setPriority(this.getPriority() + this.settings.getDepth());
        long interval = this.settings.getIntervalMillis();
        while (!this.isInterrupted()) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(String.valueOf(new StringBuilder().insert(0, MappingException.decryptString("")).append(this.baseName)));
            }
            synchronized (this) {
                this.refresh();
            }
            if (this.runOnce) {
                break;
            }
            this.logger.info(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString(""))));
            try {
                // An interrupt during the sleep ends the loop; the overridden interrupt has
                // already removed stale snapshots.
                Thread.sleep(interval);
            }
            catch (InterruptedException interruptedException) {
                break;
            }
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(String.valueOf(new StringBuilder().insert(0, MappingException.decryptString("")).append(this.baseName)));
        }
        NDC.pop();
    }

    private void processEntry(File file, long scanTime, long lastModified) throws FileLoaderException {
        // A file is used only if a file pattern is configured and its name matches; when the
        // recursive setting is on, the file is deleted after processing.
        if (file.isFile() && this.settings.hasFileRegex()) {
            if (this.settings.matchesFile(file.getName())) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append(file.getName())));
                }
                this.processor.process(file);
                if (this.settings.isRecursive()) {
                    file.delete();
                }
            }
        } else if (file.isDirectory()) {
            // A directory whose name matches the directory pattern is given to the processor as
            // one unit and is not scanned.
            if (this.settings.hasDirRegex() && this.settings.matchesDirectory(file.getName())) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(String.valueOf(new StringBuilder().insert(0, this.baseName).append(MappingException.decryptString("")).append(file.getName())));
                }
                this.processor.process(file);
            } else {
                // The loader class name, or null if none is configured, is passed to the scanner
                // along with the previous snapshot.
                String string = this.settings.getLoaderClass() != null ? this.settings.getLoaderClass().getName() : null;
                DirectoryChangeScanner directoryChangeScanner = null;
                try {
                    directoryChangeScanner = new DirectoryChangeScanner(file, this.settings.getFileFilter(), this.outputFile, string);
                }
                catch (IOException iOException) {
                    this.logger.error(String.valueOf(new StringBuilder().insert(0, this.baseName).append(AdapterNotificationEvent.decodeString("")).append(iOException.getMessage())), iOException);
                    // A scanner error stops the thread and returns normally rather than throwing,
                    // so refresh does not treat it as a FileLoaderException.
                    this.interrupt();
                    return;
                }
                List[] allFiles = null;
                try {
                    allFiles = directoryChangeScanner.scanChanges(scanTime, this.tempFile);
                }
                catch (IOException iOException) {
                    this.logger.error(String.valueOf(new StringBuilder().insert(0, this.baseName).append(MappingException.decryptString("")).append(iOException.getMessage())), iOException);
                    this.interrupt();
                    return;
                }
                // The first two lists returned by scanChanges are joined in order, and each entry
                // is handled by the same rules, which descends through subdirectories.
                ArrayList<File> files = new ArrayList<File>(allFiles[0]);
                files.addAll(allFiles[1]);
                for (File child : files) {
                    this.processEntry(child, scanTime, lastModified);
                }
            }
        }
    }

    // Throws a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is never checked, and T is inferred as an unchecked type at
        // the call site, so a checked throwable can be thrown without being declared.
        throw (T) thrown;
    }
}
