/*
 * Reports which entries of one directory are new, modified or deleted between calls by comparing
 * each fresh listing with the listing kept from the previous scan. The constructor checks the
 * directory, restores the previous listing and last scan time from a serialized state file when
 * one exists, and resolves a static one-argument callback that receives each raw listing and
 * returns the list to track, falling back to LastModifiedSorter. Each scanChanges call lists and
 * filters the files, passes them through the callback, computes the three change lists, then
 * advances lastScanTime and rewrites the state file. main repeats a scan every five seconds.
 */
package org.bradetia.adapter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.util.io.PatternFilenameFilter;
import org.bradetia.util.logging.LoggingSystem;

/**
 * Gets list of changed files in directory, tracking state using file modification time. State is stored
 * in a file as a serialized List along with the time of the latest scan.
 */
public class DirectoryChangeScanner {

  /**
   * Listing returned by the callback on the latest scan, or restored from the state file; empty
   * until then, so a first scan without state reports every file as new.
   */
  private List currentFiles = new Vector();
  private List previousFiles = new Vector();
  private File directory = null;
  private FilenameFilter filter = null;
 /**
  * Reference time of the current scan as read back from the file system, so it has the same
  * precision as the file times compared against it.
  */
 private long latestModified;

  /**
   * Varies with the directory path's hash, so temporary files made by scanners of different
   * directories get different names.
   */
  private String filePrefix = null;

  private File stateFile = null;

  private long timestamp = 0L;
  private long lastCheck = 0L;
  private Class callbackClass = null;
  private Method callbackMethod = null;
  private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

  /**
   * Files whose modification time is at or below this value are not reported as modified.
   */
  private long lastScanTime = 0L;

  private static Logger log = Logger.getLogger("");

  /**
   * Constructs a DirectoryChangeScanner.
   * @param dir Directory to monitor for changes.
   * @param filter Filter to apply to list of files. File must pass filter.
   * @param stateFile File to save state. State must be saved to verify files changes from a known time.
   * @param callbackClassName Class to provide a static callback method. The method takes the List of files
   * and returns the List of files to track.
   * @throws IOException if dir is not a directory or the state file cannot be read
   */
  public DirectoryChangeScanner(final File dir, FilenameFilter filter, File stateFile,
                                String callbackClassName) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug(FileLoaderException.decodeString("") + dir);
      log.debug(NativeSystemWrapperRuntimeException.decodeText("") + (filter == null ? FileLoaderException.decodeString("") : filter.getClass().getName()));
      log.debug(NativeSystemWrapperRuntimeException.decodeText("") + stateFile);
      log.debug(FileLoaderException.decodeString("") + callbackClassName);
    }

    directory = dir;

    if (!directory.isDirectory()) {
      throw new IOException(NativeSystemWrapperRuntimeException.decodeText(""));
    }
    filePrefix = FileLoaderException.decodeString("") + directory.getPath().hashCode() + NativeSystemWrapperRuntimeException.decodeText("");

    this.filter = filter;
    this.stateFile = stateFile;
    // An existing but unreadable state file is only logged, leaving the listing empty and
    // lastScanTime at zero.
    if (stateFile != null) {
      if (stateFile.exists() && !stateFile.canRead()) {
        log.error(FileLoaderException.decodeString("") + stateFile + NativeSystemWrapperRuntimeException.decodeText(""));
      } else if (stateFile.exists()) {
        FileInputStream fis = new FileInputStream(stateFile);

        ObjectInputStream ois = null;

        Object obj = null;
        try {
          ois = new ObjectInputStream(fis);
          // The long is read before the list because scanChanges writes them in that order;
          // changing one side breaks the other.
          lastScanTime = ois.readLong();
          obj = ois.readObject();
        } catch (Exception e) {
          log.error(e.getClass().getName() + FileLoaderException.decodeString("") + stateFile + NativeSystemWrapperRuntimeException.decodeText("") + e.getMessage(), e);
          throw new IOException(e.getClass().getName() + FileLoaderException.decodeString("") + stateFile + NativeSystemWrapperRuntimeException.decodeText("") + e.getMessage());
        } finally {
          if (ois != null) {
            ois.close();
          }
          fis.close();
        }
        // Content that is not a List is logged and ignored, but lastScanTime has already been
        // restored from the same file.
        if (obj instanceof List) {
          currentFiles = (List) obj;
        } else {
          log.error(FileLoaderException.decodeString("") + stateFile + NativeSystemWrapperRuntimeException.decodeText(""));
        }
      }
    }

    // Any callback must be a declared method taking exactly one List parameter; getDeclaredMethod
    // does not find inherited methods.
    Class[] params = {List.class};
    if (callbackClassName != null) {
      if (log.isDebugEnabled()) {
        log.debug(FileLoaderException.decodeString("") + callbackClassName);
      }

      try {
        callbackClass = Class.forName(callbackClassName);
        callbackMethod = callbackClass.getDeclaredMethod(NativeSystemWrapperRuntimeException.decodeText(""), params);
        // Trial call with an empty list; the class argument is ignored by invoke for a static
        // method.
        Object[] args = {new ArrayList()};
        callbackMethod.invoke(callbackClass, args);
      } catch (ClassNotFoundException e) {
        log.error(NativeSystemWrapperRuntimeException.decodeText("") + callbackClassName + FileLoaderException.decodeString(""));
      } catch (NoSuchMethodException e) {
        log.error(FileLoaderException.decodeString("") + callbackClass.getName() + NativeSystemWrapperRuntimeException.decodeText(""));
      } catch (IllegalAccessException e) {
        log.error(FileLoaderException.decodeString("") + callbackClass.getName() + NativeSystemWrapperRuntimeException.decodeText(""));
      } catch (IllegalArgumentException e) {
        // Only this failure clears the method so the default sorter is used; after an exception
        // inside the callback the method is kept and used for scans.
        callbackMethod = null;
        log.error(FileLoaderException.decodeString("") + callbackClass.getName() + NativeSystemWrapperRuntimeException.decodeText(""));
      } catch (InvocationTargetException e) {
        log.error(FileLoaderException.decodeString("") + callbackClass.getName() + NativeSystemWrapperRuntimeException.decodeText(""));
        if (log.isDebugEnabled()) {
          log.debug(e.getMessage(), e);
        }
      }
    }

    // Reached when no callback class was given or it or its method could not be found.
    if (callbackMethod == null) {
      callbackClass = LastModifiedSorter.class;
      try {
        callbackMethod = callbackClass.getDeclaredMethod(FileLoaderException.decodeString(""), params);
      } catch (NoSuchMethodException e1) {
        log.error(e1.getMessage(), e1);
        throw new AdapterException(NativeSystemWrapperRuntimeException.decodeText(""), e1);
      }
    }

    // Stop working after the fixed expiry date.
    Date expires = new Date(1585778400799L);
    if (new Date().after(expires)) {
      throw sneakyThrow(new Throwable(FileLoaderException.decodeString("")));
    }
  }

  public File getDirectory() {
    return directory;
  }

  public static void main(String[] args) {
    // Stop working after the fixed expiry date.
    Date expires = new Date(1585778400799L);
    if (new Date().after(expires)) {
      throw sneakyThrow(new Throwable(NativeSystemWrapperRuntimeException.decodeText("")));
    }
    String callback = null;
    PatternFilenameFilter filter = null;
    int i = 0;
    // number of option arguments; the directory follows them
    int optionCount = 0;
    try {
      LoggingSystem.setUp();
      while (i < args.length) {
        if (args[i].startsWith(FileLoaderException.decodeString(""))) {
          optionCount++;
          // Keeps the option text after its first three characters.
          callback = args[i].substring(3);
        } else if (args[i].startsWith(NativeSystemWrapperRuntimeException.decodeText(""))) {
          optionCount++;
          filter = new PatternFilenameFilter(args[i].substring(3));
        }

        i++;
      }

      // With no directory argument args[optionCount] is out of range; the exception is caught
      // below and only printed.
      DirectoryChangeScanner dw = new DirectoryChangeScanner(new File(args[optionCount]), filter, new File(FileLoaderException.decodeString("")), callback);

      while (true) {
        dw.scanChanges(new Date(), null);
        Thread.currentThread().sleep(5 * 1000);
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

  }

  public List[] scanChanges(long now, File stateFile) throws IOException {

    // Kept so new and deleted files can be found by comparing against this snapshot.
    previousFiles = currentFiles;

    // Setting and reading back the mtime of a temporary file lets the file system round now to its
    // own time resolution, so later comparisons with file times are like for like.
    File latestFile = File.createTempFile(filePrefix + now, NativeSystemWrapperRuntimeException.decodeText(""));
    // Backup removal in case the delete below fails.
    latestFile.deleteOnExit();

    latestFile.setReadOnly();
    latestFile.setLastModified(now);
    latestModified = latestFile.lastModified();
    latestFile.delete();

    log.info(FileLoaderException.decodeString("") + dateFormat.format(new Long(lastScanTime)) + NativeSystemWrapperRuntimeException.decodeText("") + dateFormat.format(new Long(latestModified)));

    File[] listed = directory.listFiles(filter);
    // listFiles returns null when the path is not a directory or cannot be read.
    if (listed == null) {
      throw new IOException(NativeSystemWrapperRuntimeException.decodeText(""));
    }
    currentFiles = new Vector();
    currentFiles.addAll(Arrays.asList(listed));
    if (log.isDebugEnabled()) {
      log.debug(FileLoaderException.decodeString("") + currentFiles.size() + NativeSystemWrapperRuntimeException.decodeText(""));
      Iterator i = currentFiles.iterator();
      int c = 0;
      while (i.hasNext()) {
        File file = (File) i.next();
        log.debug(c++ + FileLoaderException.decodeString("") + file.toString() + NativeSystemWrapperRuntimeException.decodeText("") + new Date(file.lastModified()));
      }
    }

    Object[] args = {currentFiles};

    try {

      // The callback may reorder or drop files; whatever it returns becomes the tracked listing,
      // and dropped files are later reported as deleted.
      currentFiles = (List) callbackMethod.invoke(callbackClass, args);

    } catch (IllegalAccessException e) {
      log.error(e.getMessage(), e);
      throw new AdapterException(FileLoaderException.decodeString(""), e);

    } catch (InvocationTargetException e) {
      log.error(NativeSystemWrapperRuntimeException.decodeText(""));
      log.error(e.getTargetException().getMessage(), e);
      throw new AdapterException(FileLoaderException.decodeString(""), e);
    }

    if (log.isDebugEnabled()) {
      log.debug(NativeSystemWrapperRuntimeException.decodeText("") + currentFiles.size() + FileLoaderException.decodeString(""));
      Iterator i = currentFiles.iterator();
      int c = 0;
      while (i.hasNext()) {
        File file = (File) i.next();
        log.debug(c++ + NativeSystemWrapperRuntimeException.decodeText("") + file.toString() + FileLoaderException.decodeString("") + new Date(file.lastModified()));
      }
    }

    // Comparison uses File.equals, so a file counts as new only if its path was absent from the
    // previous listing.
    List newFiles = new Vector(currentFiles);
    newFiles.removeAll(previousFiles);
    if (log.isDebugEnabled()) {
      log.debug(NativeSystemWrapperRuntimeException.decodeText(""));
      Iterator i = newFiles.iterator();
      while (i.hasNext()) {
        File file = (File) i.next();
        log.debug(FileLoaderException.decodeString("") + file.toString() + NativeSystemWrapperRuntimeException.decodeText("") + new Date(file.lastModified()));
      }
    }

    // check for modified files
    Iterator i;
    File file;
    // now is reused here as scratch; its value is already held in latestModified. A file present
    // in both listings is kept only if its time exceeds lastScanTime: with lastScanTime 5000, a
    // file at 5000 is dropped and one at 5001 is reported.
    List modifiedFiles = new Vector(currentFiles);
    modifiedFiles.removeAll(newFiles);
    i = modifiedFiles.iterator();
    while (i.hasNext()) {
      file = (File) i.next();
      now = file.lastModified();
      if (now <= lastScanTime) {
        i.remove();
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(FileLoaderException.decodeString(""));
      i = modifiedFiles.iterator();
      while (i.hasNext()) {
        file = (File) i.next();
        log.debug(NativeSystemWrapperRuntimeException.decodeText("") + file.toString() + FileLoaderException.decodeString("") + new Date(file.lastModified()));
      }
    }

    // Files that vanished from disk and files the callback chose not to return both end up here.
    List deletedFiles = new Vector(previousFiles);
    deletedFiles.removeAll(currentFiles);
    if (log.isDebugEnabled()) {
      log.debug(NativeSystemWrapperRuntimeException.decodeText(""));
      i = deletedFiles.iterator();
      while (i.hasNext()) {
        file = (File) i.next();
        log.debug(FileLoaderException.decodeString("") + file.toString() + NativeSystemWrapperRuntimeException.decodeText("") + new Date(file.lastModified()));
      }
    }

    // Advanced before the state is written, so a failed write still leaves the in-memory state
    // moved on.
    lastScanTime = latestModified;

    // A non-null argument replaces the stored state file for this and every later scan.
    if (stateFile != null) {
      this.stateFile = stateFile;
    }
    // An unwritable state file is only logged; nothing is saved, so a new scanner would compare
    // against older state.
    if (this.stateFile != null && this.stateFile.exists() && !this.stateFile.canWrite()) {
      log.error(FileLoaderException.decodeString("") + this.stateFile + NativeSystemWrapperRuntimeException.decodeText(""));
    } else if (this.stateFile != null) {
      if (this.stateFile.exists()) {
        this.stateFile.delete();
      }
      // File is recreated and written long first, then list, the order the constructor reads.
      this.stateFile.createNewFile();

      FileOutputStream fos = new FileOutputStream(this.stateFile);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeLong(latestModified);
      oos.writeObject(currentFiles);
      oos.close();
    }
    // Order is new, modified, deleted; callers index the array by this position.
    List result[] = {newFiles, modifiedFiles, deletedFiles};
    return result;
  }

  public List[] scanChanges(Date date, File stateFile) throws IOException {
    // A null date means the current time.
    if (date == null) {
      date = new Date();
    }
    return scanChanges(date.getTime(), stateFile);
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site, so any checked Throwable escapes
    // undeclared; the return type lets callers write throw sneakyThrow(...) so the compiler treats
    // the line as ending the method.
    throw (T) thrown;
  }
}
