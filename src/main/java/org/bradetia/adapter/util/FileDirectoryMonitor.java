/*
 * Tracks a directory across successive scans and reports which files appeared, which changed since
 * the last scan and which disappeared. The constructor restores the previous file list and last
 * check time from an optional serialized store. It then resolves a static sort(List) method,
 * either from a named class by reflection or from the built-in timestamp sorter. Each check lists
 * and sorts the directory, diffs the result against the previous list, and compares modification
 * times with the previous check time rounded to the file system. It then persists the new time and
 * list, so files and monSLastCheck carry state from one check to the next.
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
import org.bradetia.util.io.PatternFilenameFilter;
import org.bradetia.util.logging.LoggingSystem;

public class FileDirectoryMonitor {
  private static Logger log = Logger.getLogger("org.bradetia.adapter.util.FileDirectoryMonitor");

  private static DateFormat dateFmttr = DateFormat.getDateTimeInstance();

  private File monitoredDir           = null;        
  /**
   * Current scan result; at the start of the next check it becomes the previous scan. Empty before
   * the first check unless restored from the store, so a first check without a store reports every
   * file as added.
   */
  private List files                  = new Vector();
  private List filesPrevScan          = new Vector();
  /**
   * Rounded time of the previous check; only files modified strictly after it count as changed.
   */
  private long monSLastCheck          = 0;
  private long monLastCheck           = 0;
  private long monSCheck              = 0;
  private long monCheck               = 0;
  private FilenameFilter fnFilter     = null;
  private String monTSPname           = null;
  private File ppsf                  = null;
  private Class sorterClass           = null;
  private Method sortMethod          = null;

  public FileDirectoryMonitor (
      File monDir, 
      FilenameFilter filter, 
      File ppsf,
      String fscn) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("monitored directory: " + monDir);
      log.debug("file name filter: " +
          (filter==null? "none" : filter.getClass().getName()));
      log.debug("persistent prev scan store: "+ppsf);
      log.debug("file sorter class name: " + fscn);
    }
    
    monitoredDir = monDir;
    if (!monitoredDir.isDirectory())
      throw new IOException("monitoredDir is not a directory");
    // The prefix for the temporary timestamp probe differs per monitored directory through the
    // path hash, e.g. "fdm" followed by the hash and ".mon".
    monTSPname = "fdm" + monitoredDir.getPath().hashCode() + ".mon";
    fnFilter   = filter;
    this.ppsf = ppsf;
    // An existing but unreadable store is only logged, and the monitor starts empty. A readable
    // one must hold a long followed by a List, in the order check writes them.
    if (ppsf!=null && ppsf.exists() && !ppsf.canRead())
      log.error("can't read persistent previous scan file (" + 
          ppsf + ") ... ignoring");
    else if (ppsf!=null && ppsf.exists()) {
      FileInputStream ppsfIn = new FileInputStream(ppsf);
      ObjectInputStream ppsfObjIn = null;
      Object obj = null;
      try {
        ppsfObjIn = new ObjectInputStream(ppsfIn);
        monSLastCheck = ppsfObjIn.readLong();
        obj = ppsfObjIn.readObject();
      } 
      catch (Exception e) {
        log.error(
            e.getClass().getName() + 
            " when reading persistent previous scan file " +
            "(" + ppsf + "): " + e.getMessage(), 
            e);
        throw new IOException(
            e.getClass().getName() + 
            " when reading persistent previous scan file " +
            "(" + ppsf + "): " + e.getMessage());      
      }
      finally {
        if (ppsfObjIn!=null)
          ppsfObjIn.close();
        ppsfIn.close();
      }      
      // Any other object leaves files empty, as if no store had been given.
      if (obj instanceof List)
        files = (List) obj;
      else 
        log.error("invalid persistent previous scan file " + 
            "(" + ppsf + ") ... ignoring");
    }
    
    Class[] argTypes = new Class[] {List.class};      
    if (fscn!=null) {
      if (log.isDebugEnabled())
        log.debug("using customized file sorter " + fscn);
      try {
        sorterClass = Class.forName(fscn);
      }
      catch (ClassNotFoundException cnfe) {
        log.error("customized file sorter class " + 
            fscn + 
            " not found ... using built in sorter");
      }
      if (sorterClass!=null) {
        try {
          // getDeclaredMethod finds only a sort(List) declared in that class itself, not an
          // inherited one. If it throws, sortMethod stays null.
          sortMethod = sorterClass.getDeclaredMethod("sort", argTypes);
          // trial call to verify the customized sorter is usable
          Object[] args = new Object[]{new ArrayList()};
          // Passing the Class object as target works for a static method. For an instance method
          // invoke throws IllegalArgumentException, which falls back to the built-in sorter below.
          sortMethod.invoke(sorterClass, args);
        }
        catch (NoSuchMethodException nsme) {
          log.error("customized file sorter class " +  sorterClass.getName() + 
              " has no method 'static List sort(List)' ... using built in" +
              " sorter");
        }
        catch (IllegalAccessException iae) {
          sortMethod = null;
          log.error("sort method of customized file sorter class " + 
              sorterClass.getName() + 
              " has no public access ... using built in sorter");
        }
        catch (IllegalArgumentException iarge) {
          sortMethod = null;
          log.error("customized file sorter class " +  sorterClass.getName() + 
              " has no method 'static List sort(List)' ... using built in" +
              " sorter");
        }
        catch (InvocationTargetException ite) {
          sortMethod = null;
          log.error("exception thrown from file sorter " 
              + sorterClass.getName() + 
              " ... using built in sorter");
          if (log.isDebugEnabled())
            log.debug(ite.getMessage(),ite);
        }
      }
    }    
    // Reached when no class name was given or any custom-sorter step failed.
    if (sortMethod==null){
      sorterClass = FileSorter.class;
      try {
        sortMethod = FileSorter.class.
            getDeclaredMethod("sort", argTypes);
      } 
      catch (NoSuchMethodException nsme) {
        log.error(nsme.getMessage(),nsme);
        throw new AdapterException("creating FileDirectoryMonitor", nsme);
      }    
    }
  }

  /**
   * A null date means the check runs up to the current moment.
   */
  public List[] check(Date before, File newPpsf) throws IOException {
    
    if (before==null) 
      before = new Date();
    
    return check(before.getTime(), newPpsf);    
  }
  
  public List[] check(long before, File newPpsf) throws IOException {
    filesPrevScan = files;

    // round the check time to the file system's timestamp resolution
    File monFile = File.createTempFile(monTSPname+before,".tsp"); 
    // deleteOnExit covers the case where the delete below does not succeed.
    monFile.deleteOnExit();          
    monFile.setReadOnly();
    monFile.setLastModified(before);
    monSCheck = monFile.lastModified();
    monFile.delete();

    log.info("checking for new files between " + 
        dateFmttr.format(new Long(monSLastCheck)) +
        " and " + dateFmttr.format(new Long(monSCheck)));

    // listFiles returns null when the directory is gone or cannot be read.
    File[] listed = monitoredDir.listFiles(fnFilter);
    if (listed==null)
      throw new IOException("can't list monitored directory " + monitoredDir);
    // A new list is built so that filesPrevScan, which still refers to the previous list, is left
    // unchanged for the diffs below.
    files = new Vector(); 
    files.addAll(Arrays.asList(listed));

    if (log.isDebugEnabled()) {
      log.debug("*** monitored files in this scan before sorting: (" +
          files.size() + ")");
      Iterator fpIter = files.iterator();
      int i = 0;
      while (fpIter.hasNext()) {
        File f = (File)fpIter.next();
        log.debug(i++ + "  " + f.toString() + "\t" + new Date(f.lastModified()));
      }
    }

    Object[] args = new Object[]{files};
    try {
      // The sorter's returned list replaces files. The built-in sorter returns the same list,
      // sorted in place.
      files = (List)sortMethod.invoke(sorterClass, args);
    } 
    catch (IllegalAccessException iae) {
      log.error(iae.getMessage(),iae);
      throw new AdapterException("during check", iae);
    } 
    catch (InvocationTargetException ite) {
      log.error("exception thrown from file sorter");
      log.error(ite.getTargetException().getMessage(), ite);
      throw new AdapterException("exception thrown from file sorter", ite);
    }
    
    if (log.isDebugEnabled()) {
      log.debug("*** monitored files in this scan after sorting: (" +
          files.size() + ")");
      Iterator fpIter = files.iterator();
      int i = 0;
      while (fpIter.hasNext()) {
        File f = (File)fpIter.next();
        log.debug(i++ + "  " + f.toString() + "\t" + new Date(f.lastModified()));
      }
    }

    // Added means present now but not in the previous scan, compared with File.equals, which
    // compares paths.
    List addedFiles = new Vector(files);
    addedFiles.removeAll(filesPrevScan);
    if (log.isDebugEnabled()) {
      log.debug("+++ added files since last scan:");
      Iterator fpIter = addedFiles.iterator();
      while (fpIter.hasNext()) {
        File f = (File)fpIter.next();
        log.debug("  " + f.toString() + "\t" + new Date(f.lastModified()));
      }
    }
    
    // Files present in both scans are kept only if modified after the previous check. With
    // monSLastCheck 1000000, a timestamp of 1000000 is dropped and 1001000 is kept.
    List stableFiles = new Vector(files);
    stableFiles.removeAll(addedFiles);
    Iterator sfIter = stableFiles.iterator();
    while (sfIter.hasNext()) {
      File f = (File)sfIter.next();
      long ts = f.lastModified();
      if (ts<=monSLastCheck)
        sfIter.remove();
    }
    if (log.isDebugEnabled()) {
      log.debug("### changed files since last scan:");
      Iterator fpIter = stableFiles.iterator();
      while (fpIter.hasNext()) {
        File f = (File)fpIter.next();
        log.debug("  " + f.toString() + "\t" + new Date(f.lastModified()));
      }
    }
    
    // Removed files no longer exist, so the debug output below shows their lastModified as 0.
    List removedFiles = new Vector(filesPrevScan);
    removedFiles.removeAll(files);
    if (log.isDebugEnabled()) {
      log.debug("--- removed files since last scan:");
      Iterator fpIter = removedFiles.iterator();
      while (fpIter.hasNext()) {
        File f = (File) fpIter.next();
        log.debug("  " + f.toString() + "\t" + new Date(f.lastModified()));
      }
    }
    
    // Advanced before persisting, so the stored time and the next check both use this check's
    // rounded time.
    monSLastCheck = monSCheck;
    // A new store path replaces the old one for this write and for all later checks.
    if (newPpsf!=null)
      ppsf = newPpsf;
    
    if (ppsf!=null && ppsf.exists() && !ppsf.canWrite())
      log.error("can't write persistent previous scan file (" + 
          ppsf + ") ... skipping");
    else if (ppsf!=null) {
      // The store is recreated and written as a long then the list, the order the constructor
      // reads.
      if (ppsf.exists())
        ppsf.delete();
      ppsf.createNewFile();
      FileOutputStream ppsfOut = new FileOutputStream(ppsf);
      ObjectOutputStream ppsfObjOut = new ObjectOutputStream(ppsfOut);
      ppsfObjOut.writeLong(monSCheck);
      ppsfObjOut.writeObject(files);
      ppsfObjOut.close();      
    }
    
    // Returns, in this order: added files, changed files and removed files.
    return new List[]{addedFiles,stableFiles,removedFiles};
  }

  public File getMonitoredDir() {
    return monitoredDir;
  }
  
  /**
   * Bubble sort ascending by modification time. Each timestamp is read once into a parallel array
   * that is swapped together with the list. Only a strict greater-than swaps, so equal timestamps
   * keep their order. For timestamps 30, 10, 20, the first pass swaps twice to give 10, 20, 30.
   * The list must support remove and add by index, because it is sorted in place.
   */
  public static class FileSorter {
    static List sort(List files) {
      long[] timeStamp = new long[files.size()];
      for (int i=0; i<files.size(); i++)
        timeStamp[i] = ((File)files.get(i)).lastModified();

      for (int i=files.size(); i>1; i--)
        for (int j=0; j<i-1; j++) {
          if (timeStamp[j]>timeStamp[j+1]) {
            File fj = (File) files.remove(j);
            files.add(j+1, fj);
            long aux = timeStamp[j];
            timeStamp[j] = timeStamp[j+1];
            timeStamp[j+1] = aux;
          }
        }
      return files;
    }
  }  

  /**
   * Options are counted by start, so the directory must follow every -s= (sorter class) and -p=
   * (name pattern) option; with "-p=x /dir", start is 1 and args[1] is the directory. The program
   * then checks every five seconds until an exception ends it.
   */
  public static void main (String[] args){
    try {
      LoggingSystem.setUp();
      int start = 0;
      String fscn = null;
      PatternFilenameFilter filter = null;
      for (int i=0; i<args.length; i++) {
        if (args[i].startsWith("-s=")) {
          fscn = args[i].substring(3);
          start++;
        }
        else if (args[i].startsWith("-p=")) {
          filter = new PatternFilenameFilter(args[i].substring(3));
          start++;
        }   
      }
      FileDirectoryMonitor fdm = new FileDirectoryMonitor(
          new File(args[start]), 
          filter, 
          new File("/tmp/FileDirectoryMonitor.ppsf"),
          fscn);
      while(true){
        fdm.check(new Date(), null);
        Thread.currentThread().sleep(5000);  
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }    
  }
}
