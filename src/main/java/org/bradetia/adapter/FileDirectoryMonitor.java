package org.bradetia.adapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An instance of FileDirectoryMonitor monitors the contents of a directory on
 * a file system, e.g. on a native system.
 */

public class FileDirectoryMonitor {

  /**
   * Creates a new FileDirectoryMonitor.
   *
   * @param monitoredObjectPath    a path name pointing to a directory
   *                               to monitor
   * @param filter                 the filter selecting the files to monitor
   */
  public FileDirectoryMonitor(String monitoredObjectPath,
			      FilenameFilter filter)
       throws java.io.IOException
   {
    monitoredObject = new File(monitoredObjectPath);

    if (!monitoredObject.isDirectory())
    { throw new IOException("target URL is not a directory");
    }
    // The prefix comes from the path's hash code, so monitors on the same path share it. The hash
    // can be negative: a hash of -42 gives "fdm-42.mon".
    monTSPname = "fdm"+monitoredObjectPath.hashCode()+".mon";
    fnFilter = filter;
  }

  /**
   * Looks for changes in the monitored directory since the last output has
   * been received.
   *
   * @param  lastsyncTime  the time stamp of the last output received; the time
   *                       stamp should be for the end time of the scan, i.e. the
   *                       time when the output was received; the unit is
   *                       milliseconds since January 1, 1970
   *
   * @return an array holding the set of files added since the last scan,
   *         the set of stable files modified since the previous time stamp
   *         and the set of files removed since the last scan
   */
  public Set[] check(long lastsyncTime)
       throws java.io.IOException
   {
    // use a temporary file to obtain the file system's representation
    // of the last sync time
    File monFile = File.createTempFile(monTSPname + lastsyncTime, ".tsp");
    // This still removes the file at JVM exit if setLastModified throws before the delete below
    // runs.
    monFile.deleteOnExit();  // remove it at JVM termination
    monFile.setReadOnly();

    // set time stamp on monitoring file to last modified time of
    // output received and remember the previous one
    monLastModified = monSyncModified;
    // Setting the time on a real file and reading it back gives the sync time at the file system's
    // timestamp resolution. It is then compared like for like with File.lastModified of the
    // monitored files. With 1-second resolution, 12345 becomes 12000.
    monFile.setLastModified(lastsyncTime);
    // Order matters: monLastModified must take the previous sync time before it is overwritten
    // here.
    monSyncModified = monFile.lastModified();
    monFile.delete();

    // save previous set of processed files
    filesPrevScan = files;
    // read in all the files currently in the monitored directory accepted by the filter
    files = Collections.synchronizedSet(new HashSet());
    File[] listed = monitoredObject.listFiles(fnFilter);
    if (listed != null)
    { files.addAll(Arrays.asList(listed));
    }

    System.err.println("*** monitored files in this scan:");
    Iterator fpIter = files.iterator();
    while (fpIter.hasNext())
    { System.err.println("  "+((File)fpIter.next()).toString());
    }

    // determine set of added and stable files since last scan
    Set stableFiles = new HashSet();
    stableFiles.addAll(files);
    Set addedFiles = new HashSet();
    addedFiles.addAll(files);
    // Files compare by path, so a file replaced under the same name counts as present in both
    // scans, not as added.
    addedFiles.removeAll(filesPrevScan);

    System.err.println("+++ added files since last scan:");
    fpIter = addedFiles.iterator();
    while (fpIter.hasNext())
    { System.err.println("  "+((File)fpIter.next()).toString());
    }

    // What remains is the files present in both this scan and the previous one.
    stableFiles.removeAll(addedFiles);
    // filter those stable files that were modified before the last time the
    // monitor job was run
    Iterator sfIter = stableFiles.iterator();
    File f;
    while (sfIter.hasNext())
    { f = (File)sfIter.next();
      // Keeps only files modified at or after the previous sync time. Before any earlier check,
      // monLastModified is 0 and filesPrevScan is empty, so every file is reported as added and
      // none as stable.
      if (f.lastModified()<monLastModified)
      { sfIter.remove();
      }
    }

    System.err.println("=== stable (unchanged) files since last scan:");
    fpIter = stableFiles.iterator();
    while (fpIter.hasNext())
    { System.err.println("  "+((File)fpIter.next()).toString());
    }

    // determine set of removed files since last scan
    Set removedFiles = new HashSet();
    // Removed means listed in the previous scan but not this one. This set is always empty on the
    // first call.
    removedFiles.addAll(filesPrevScan);
    removedFiles.removeAll(files);

    System.err.println("--- removed files since last scan:");
    fpIter = removedFiles.iterator();
    while (fpIter.hasNext())
    { System.err.println("  "+((File)fpIter.next()).toString());
    }

    // The order of the array is fixed: added, modified-stable, removed.
    return new Set[] { addedFiles, stableFiles, removedFiles };
  }

  protected File monitoredObject;
  protected Set files = Collections.synchronizedSet(new HashSet());
  protected Set filesPrevScan = Collections.synchronizedSet(new HashSet());

  long monSyncModified = 0L;
  long monLastModified = 0L;

  protected FilenameFilter fnFilter;
  protected String monTSPname;
}
