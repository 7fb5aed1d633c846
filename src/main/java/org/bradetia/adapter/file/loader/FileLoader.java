/*
 * Watches configured directories and hands the items each directory scan reports, or whole
 * matching directories, to a per-entry driver. It keeps each entry's last check time in
 * status.prop so that a restart picks up the matching scan file. Configuration comes from system
 * properties: the constructor turns each key ending in ".rootURL" into a FileLoaderEntry, filled
 * from entry-specific properties layered over shared defaults. runFileMonitors then starts one
 * FileMonitor thread per entry, which scans on an interval and rewrites its own lastCheck line.
 * main converts command-line options or a property file into those system properties, so the
 * constructor must run after all of them are set and runFileMonitors after the constructor.
 */
package org.bradetia.adapter.file.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.util.FileDirectoryMonitor;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.conv.URLnameMapper;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.logging.LoggingSystem;

/**
	<p>
	Bean to monitor configured directories and start a file handler process
	upon the appearance of files (or directories) within these directories.
	The handler component is described in the properties of this monitor.
	<p>
	This bean is controlled by the following properties.
	<code>
	<ul>
	<li>org.bradetia.adapter.file.repository          (path of the target repository)</li>
	<li>org.bradetia.adapter.file.loader.testmode     (if not <tt>0</tt> or <tt>false</tt> run monitor(s) only once)</li>
	<li>org.bradetia.adapter.file.loader.halt_on_handler_error (if <tt>1</tt> shutdown monitor thread on exception thrown)</li>
	<li>org.bradetia.adapter.file.loader.<mid>.rootURL   (monitored directory path) <tt>mandatory</tt></li>
	<li>etc.</li>
	</ul>
	<br>
	Where: <tt>org.bradetia.adapter.file.loader.default.*</tt> properties
	indicate that this is the default processor for all monitors configured,
	whereas according properties <tt>org.bradetia.adapter.file.loader.<mid>.*</tt>
	control a specific monitor. Property prefix <tt>org.bradetia.adapter.file.loader.<mid>.</tt>
	identifies the monitor among the set of several monitors being configured
	Property <tt>mid</tt> allows for a simple identification of the monitor.
	<p>
	Note that it is possible to configure the monitor with a mixture of properties
	(some residing at the adapter default level, some at the specific monitor level.
	</code>
	The following properties control a specific monitor instance:
	<code>
	<ul>
	<li>[default].interval     (interval used to track dirctories for new or updated files)</li>
	<li>[default].priority     (monitor thread priority, range <code>-3</code> to <code>+3</code><small>*</small>)</li>
	<li>[default].filehandler.class (qualified class name of file handler)</li>
	<li>[default].filesorter.class  (qualified class name of file sorter) optional</li>
	<li>[default].organization</li>
	<li>[default].author</li>
	<li>[default].title</li>
	<li>[default].description</li>
	<li>[default].role</li>
	<li>[default].status</li>
	<li>[default].mimetype</li>
	<li>[default].deleteFile   (if not <tt>0</tt>, delete the file after handling)<br>
    <br />
    <small>* Take care: high thread priorities may result in performance degradation
        due to a high load on thread scheduling.
    </small>
	</ul>
	</code>
	</p>

*/

/*
  PRECONDITION:
  system property org.bradetia.adapter.file.repository set to approx. file URL of target
  directory
*/
public class FileLoader {
  private static final Logger log = Logger.getLogger(FileLoader.class);

  /**
      Revision
  */
  static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 1d6849be035c $");

  /**
   * Properties under this prefix are shared defaults; the constructor strips it, so
   * "org.bradetia.adapter.file.loader.default.interval" becomes "interval" in the fallback layer
   * every entry reads through.
   */
  private static final String        defPropNamePrfx = "org.bradetia.adapter.file.loader.default.";
  private static final int           defPropNamePrfxLen = defPropNamePrfx.length();
  /**
   * Base prefix of entry properties; the text after it up to the next dot is the entry id. The
   * default prefix also starts with it, so default keys are seen by the rootURL scan too.
   */
  private static final String        propNamePrfx = "org.bradetia.adapter.file.loader.";
  private static final int           propNamePrfxLen = propNamePrfx.length();

  /**
   * Keys are entry prefixes such as "org.bradetia.adapter.file.loader.1.", and values are
   * FileLoaderEntry objects.
   */
  private final Map/*<String,FileLoaderEntry>*/  fleMap = new HashMap();
  /**
   * Holds the FileMonitor threads started by runFileMonitors; a size equal to fleMap's is taken to
   * mean the monitors are already running. The shutdown hook keeps this same set, so clearing it
   * in stopFileMonitors also empties what the hook will see.
   */
  private final Set                    monitorSet = new HashSet();

  /**
   * status.prop in the per-repository system directory; the same File instance goes to every
   * monitor and serves as their shared lock for status writes.
   */
  private File                         statusFile = null;

  /**
   * Starts true, but the constructor sets it false for "0" or any case of "false"; any other
   * value, such as "1" or "yes", keeps test mode, where each monitor makes one pass and never
   * rewrites status.prop.
   */
  private boolean                      testmode = true;


  ////////////////////////////////////////////////////////////////////////////
  // access point configurator
  ////////////////////////////////////////////////////////////////////////////

  /**
      <p>
      Ctor. Pick up monitor (FileLoaderEntry) configurations from properties.
      </p>

      @throws IOException if an error occurs while trying to create the system directory
      (at <code><system>/<name></code>) used to maintain the state of the bean
      @see TgFile#getSystemFile(String,boolean)
  */
  public FileLoader()
  throws IOException {
    // first stage: set up file loader configuration
    if (System.getProperty("org.bradetia.adapter.file.repository") == null) throw new IOException("no file repository specified, check org.bradetia.adapter.file.repository");
    // The default interval has to be set before the defaults are collected below, so that an entry
    // without its own interval inherits "30" through the defaults layer.
    if (System.getProperty("org.bradetia.adapter.file.loader.default.interval") == null) {
      log.info("no default interval specified - will be set to 30 sec\n");
      System.setProperty("org.bradetia.adapter.file.loader.default.interval","30");
    }
    String testStr = System.getProperty("org.bradetia.adapter.file.loader.testmode","0");
    if (testStr.equals("0") || testStr.toLowerCase().equals("false")) {
      testmode = false;
      if (log.isDebugEnabled()) log.debug("starting in normal mode");
    } else {
      if (log.isDebugEnabled()) log.debug("starting in test mode");
    }

    // recover position information from the status file (last check time)
    // format: <prefix>rootURL=<url>\n<prefix>lastCheck=<long>\n ...
    String target = FileNameMapper.string2file(System.getProperty("org.bradetia.adapter.file.repository"));
    // The status directory path includes the class name, the revision and the repository mapped to
    // a file name, so each repository and revision keeps its own status.prop; pointing the loader
    // at another repository starts with no recorded check times.
    File sysAppDir = TgFile.getSystemFile("adapter" + File.separator + this.getClass().getName() + " " + REVISION + File.separator + target,false);
    if (!sysAppDir.exists()) {
      log.info("creating application directoy " + sysAppDir);
      try {
        // A SecurityException here is rethrown as an IOException with the same message, which
        // aborts construction.
        sysAppDir.mkdirs();
      } catch (SecurityException se) {
        log.error("no sufficient access permissions to create status directory " + sysAppDir + " (" + se.getMessage() + ")",se);
        throw new IOException(se.getMessage());
      }
    }
    statusFile = new File(sysAppDir,"status.prop");

    // Set when any entry's root differs from the one recorded in status.prop or has none recorded;
    // it triggers a full rewrite of status.prop after all entries are built.
    boolean initStatus = false;
    // Holds the previous run's status; it stays empty on a first run, so every entry then takes
    // the changed-root path.
    Properties startProp = new Properties();
    if (statusFile.exists()) {
      InputStream propStream = new FileInputStream(statusFile);
      try {
        startProp.load(propStream);
      } finally {
        propStream.close();
      }
    }

    // First pass: every default-prefixed system property is copied with the prefix removed; these
    // become the fallback layer of each entry's Properties.
    Properties defaultProps = new Properties();
    Enumeration propIter = System.getProperties().propertyNames();
    while (propIter.hasMoreElements()) {
      String propName = (String)propIter.nextElement();
      if (propName.startsWith(defPropNamePrfx)) {
        String defPropName = propName.substring(defPropNamePrfxLen);
        String defPropVal = System.getProperty(propName);
        if (log.isDebugEnabled()) log.debug("setting default property " + defPropName + " to " + defPropVal);
        defaultProps.setProperty(defPropName,defPropVal);
      }
    }

    // Second pass: each key under the base prefix that ends in ".rootURL" creates one entry. Other
    // keys are only read by the passes above and below.
    propIter = System.getProperties().propertyNames();
    while (propIter.hasMoreElements()) {
      String propName = (String)propIter.nextElement();
      // The entry id is the text between the prefix and the next dot. For example,
      // "org.bradetia.adapter.file.loader.1.rootURL" gives "1". The default prefix also matches,
      // so "default.rootURL" would form an entry called "default".
      if (propName.startsWith(propNamePrfx) && propName.endsWith(".rootURL")) {
        String entryId = propName.substring(propNamePrfxLen);
        entryId = entryId.substring(0,entryId.indexOf('.'));
        String rootURLName = System.getProperty(propName);
        File rootDir = new File(rootURLName);
        // A root that is missing, not a directory or unreadable drops only that entry, with an
        // error log; the loader still starts with the rest.
        if (!rootDir.exists()) {
          log.error("root directory for entry " + entryId + " not found - skipping entry");
          continue;
        }
        if (!rootDir.isDirectory()) {
          log.error("root directory for entry " + entryId + " is no directory - skipping entry");
          continue;
        }
        if (!rootDir.canRead()) {
          log.error("root directory for entry " + entryId + " cannot be read - skipping entry");
          continue;
        }
        if (log.isDebugEnabled()) log.debug("root directory for entry " + entryId + ": " + rootURLName);

        // entryPrfx keeps everything up to the last dot, e.g.
        // "org.bradetia.adapter.file.loader.1.". It keys fleMap and the lines of status.prop.
        String entryPrfx = propName.substring(0,propName.lastIndexOf(".") + 1);

        // find and transfer all properties
        // - defaults
        // - entry specific
        Properties entryProps = new Properties(defaultProps);
        // entryProps falls back to defaultProps through the Properties defaults chain. For
        // example, "org.bradetia.adapter.file.loader.1.interval=10" stores "interval" as "10" and
        // hides the default "30", while keys the entry does not set still resolve to the default.
        Enumeration propIter2 = System.getProperties().propertyNames();
        while (propIter2.hasMoreElements()) {
          String propName2 = (String)propIter2.nextElement();
          String entryPropNamePrfx = propNamePrfx + entryId + ".";
          int entryPropNamePrfxLen = entryPropNamePrfx.length();
          if (propName2.startsWith(entryPropNamePrfx)) {
            String entryPropName = propName2.substring(entryPropNamePrfxLen);
            String entryPropVal = System.getProperty(propName2);
            if (log.isDebugEnabled()) log.debug("setting entry (" + entryId + ") property " + entryPropName + " to " + entryPropVal);
            entryProps.setProperty(entryPropName,entryPropVal);
          }
        }

        if (log.isDebugEnabled()) log.debug("init FileLoaderEntry");
        // FileLoaderEntry receives both layers, including the entry's own rootURL.
        FileLoaderEntry fle = new FileLoaderEntry(entryProps);

        // Both this lookup and initStatus use the full property name as the key, so the restore
        // happens only when the stored URL string matches exactly. File.toURI adds a trailing
        // slash for an existing directory, so "/data/in" compares as "file:/data/in/".
        String compName = startProp.getProperty(propName);
        if (rootDir.toURI().toURL().toString().equals(compName)) {
          long lastCheck = 0;
          // A missing lastCheck line hands null to parseLong, which also throws
          // NumberFormatException, so both missing and malformed values end at lastCheck 0.
          String lastCheckStr = startProp.getProperty(entryPrfx + "lastCheck");
          try {
            lastCheck = Long.parseLong(lastCheckStr);
          } catch (NumberFormatException e) {
            log.error("illegal time format in status for entry " + entryId + ": " + lastCheckStr + " - setting to 0");
          }
          fle.setLastCheck(lastCheck);
        } else {
          if (log.isDebugEnabled()) log.debug("changed rootURL for entry " + entryId + " - setting lastCheck to 0");
          // On a changed or unrecorded root, the entry keeps the lastCheck FileLoaderEntry starts
          // with, and the whole status file is rewritten below.
          initStatus = true;
        }
        // fleMap is keyed by entryPrfx, the same prefix used for the status.prop lines and in the
        // scan file names, so each entry's status and scan files are found through this key.
        fleMap.put(entryPrfx,fle);
      }
    }
    // With no valid entry, the status file is left untouched and runFileMonitors later returns at
    // once.
    if (fleMap.size() < 1) {
      log.warn("no file loader entries found, nothing to do");
    } else { // update rootURLs of status file
      // initStatus runs only after every entry is built because it rewrites the file from fleMap
      // as a whole, dropping the lines of entries that are no longer configured or were skipped
      // above.
      if (initStatus) this.initStatus();
    }
  }

  // write status when we find changed rootURLs
  private void initStatus() throws IOException {
    // Truncates status.prop and writes two lines per entry, "<prefix>rootURL=<url>" and
    // "<prefix>lastCheck=<time>". These are the exact keys the constructor looks up, and the
    // lastCheck line is the one writeStatusFile later replaces. For prefix
    // "org.bradetia.adapter.file.loader.1." at lastCheck 1000, the second line is
    // "org.bradetia.adapter.file.loader.1.lastCheck=1000".
    PrintWriter writer = new PrintWriter(new FileWriter(statusFile));
    String line = "";
    writer.println("#FileLoader status file");
    writer.println("#FileLoader don't Change rootURL");
    for (Iterator it = fleMap.keySet().iterator();it.hasNext(); ) {
      String key = (String)it.next();
      FileLoaderEntry fle = (FileLoaderEntry)fleMap.get(key);
      // getRootURL yields a File here, and using the same toURI().toURL() conversion as the
      // constructor's comparison keeps the two strings equal on the next start.
      line = key + "rootURL=" + fle.getRootURL().toURI().toURL().toString();
      writer.println(line);
      line = key + "lastCheck=" + String.valueOf(fle.getLastCheck());
      writer.println(line);
    }
    writer.close();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // service access point access bean
  ////////////////////////////////////////////////////////////////////////////

  /**
      Starts one monitor thread per configured entry.
  */
  public void runFileMonitors() {
    // An empty fleMap returns before any monitor or shutdown hook is created.
    if (fleMap.isEmpty()) {
      log.warn("FileLoader: Nothing to do ...skip");
      return;
    }
    // Running is detected by set size alone: after stopFileMonitors clears the set, another call
    // starts fresh threads for every entry and registers one more shutdown hook.
    if (fleMap.size() == monitorSet.size()) {
      log.error("FileLoader: Monitors allready runing ... skip");
      return;
    }
		for (Iterator it = fleMap.keySet().iterator();it.hasNext(); ) {
			String key = (String)it.next();
			FileLoaderEntry currentEntry = (FileLoaderEntry)fleMap.get(key);
			// setTestmode and statusFile read by FileMonitor.Thread
			FileMonitor fm = new FileMonitor(currentEntry,key,statusFile,testmode,NDC.cloneStack());
			// Each monitor gets a copy of the caller's NDC stack and installs it in its own thread
			// in run, so its log lines carry the caller's context, such as the
			// "FileLoader@<repository>" entry pushed by main.
			monitorSet.add(fm);
		}
    for (Iterator it = monitorSet.iterator();it.hasNext(); ) {
      FileMonitor fm = (FileMonitor)it.next();
      fm.start();
    }
    // shutdown monitors when the JVM shuts down
    Runtime.getRuntime().addShutdownHook(new MonitorShutdown(monitorSet));
  }

  /**
      Interrupts all running monitor threads.
  */
  public void stopFileMonitors() {
    // There is nothing to stop unless runFileMonitors has started threads since the last stop.
    if (monitorSet.isEmpty()) {
      log.warn("FileLoader: No Monitor is running");
      return;
    }
    if (log.isDebugEnabled()) log.debug("shuting down file monitors ...");
    for (Iterator moit = monitorSet.iterator();moit.hasNext(); ) {
      FileMonitor fm = (FileMonitor)moit.next();
      // Each interrupt first deletes that monitor's surplus scan files. Because interrupt and a
      // scan pass both hold the monitor's lock, this call waits for any running pass to end.
      fm.interrupt();
    }
    // The set is cleared without joining the threads, so this method can return before every
    // monitor has exited.
    monitorSet.clear();
	  if (log.isDebugEnabled()) log.debug("wait for file monitors to stop ...");
  }

  ////////////////////////////////////////////////////////////////////////////
  // monitor thread
  ////////////////////////////////////////////////////////////////////////////

  class FileMonitor extends Thread {
    /**
     * One thread per entry alternates a scan pass with a sleep of the entry's interval until it is
     * interrupted. All state below belongs to one entry, except statusFile, which every monitor
     * shares.
     */
    private Logger  log = Logger.getLogger("org.bradetia.adapter.file.loader.FileMonitor");
    private FileLoaderEntry fle = null;
    private final File   statusFile;
    private FileLoaderDriverI   driver;
    private boolean      testmode;
    private String       entryPrfx;
    /**
     * Scan file of the last successful pass, given to FileDirectoryMonitor as the previous state
     * and named after the entry's lastCheck.
     */
    private File         ppsf;   // persistent previous scan file
    /**
     * Scan file handed to the current pass's directory scans and named after that pass's start
     * time; it replaces ppsf once the pass succeeds.
     */
    private File         newPpsf;
    private Stack        ndcStack; // diagnostic logging context

    // compute a ppsf filename for a given timestamp
    private File createNewPpsf(File parentDir, String entryPrfx, long lastCheck) {
        // One scan file per entry and check time is kept in the status.prop directory. For
        // example, entry prefix "org.bradetia.adapter.file.loader.1." at time 1000 maps the name
        // "org.bradetia.adapter.file.loader.1.stat.1000".
        String locPpsfName = URLnameMapper.string2url(entryPrfx + "stat." + lastCheck);
        // The same entry and time always give the same file, which is how interrupt recognizes the
        // file that matches the recorded lastCheck.
        return new File(parentDir,locPpsfName);
    }

    /**
     * Overridden to delete PPSF files created for shutting down monitor.
     */
    public synchronized void interrupt() {
        // The scan file named after the entry's current lastCheck is the one a restart will look
        // for, so it is kept; ppsf and newPpsf are deleted only when their names differ from it.
        // For example, if a pass started at 2000 fails while lastCheck is still 1000, the file for
        // 2000 is removed and the one for 1000 stays.
        File tmpPpsf = createNewPpsf(statusFile.getParentFile(), entryPrfx, fle.getLastCheck());
        if( (!ppsf.getName().equals(tmpPpsf.getName())) && ppsf.exists() ) {
            if (!ppsf.delete()) {
              log.warn(entryPrfx + ": could not delete persistent previous scan file " + ppsf.getName());
            }
            ppsf = null;
        }
        if( newPpsf != null && (!newPpsf.getName().equals(tmpPpsf.getName())) && newPpsf.exists() ) {
            if (log.isDebugEnabled()) log.debug(entryPrfx + ": deleting newPpsf (1)" + newPpsf.getName()+ " ... ");
            if (!newPpsf.delete()) {
              log.warn(entryPrfx + ": could not delete persistent previous scan file " + newPpsf.getName());
            }
            newPpsf = null;
        }
        // The files are deleted before the interrupt flag is set, and the synchronized modifier
        // keeps this from overlapping a scan pass running in the thread.
        super.interrupt();
    }

    FileMonitor(FileLoaderEntry fle, String entryPrfx, File statusFile, boolean testmode, Stack ndcStack) {
      if (log.isDebugEnabled()) log.debug("initializing file monitor for: " + entryPrfx);
      this.ndcStack    = ndcStack;
      this.fle         = fle;
      this.statusFile = statusFile;
      this.testmode    = testmode;
      this.entryPrfx   = entryPrfx;
      // directory to contain PPSF files: the same as for the status.prop file itself
      ppsf            = createNewPpsf(statusFile.getParentFile(), entryPrfx, fle.getLastCheck());
      // Each monitor builds its own driver from the entry and the test mode flag; check passes
      // every selected file or directory to it.
      driver          = new FileLoaderDriver(fle,testmode);
    }

    public void run() {
      // NDC stacks are per thread, so the copy taken in runFileMonitors is installed here; the
      // entry root is then pushed, and popped again at exit.
      NDC.inherit(this.ndcStack);
      NDC.push("FileMonitor@" + this.fle.getRootURL());
      // Entry priority is an offset on the thread's inherited priority, so from 5 an entry
      // priority of 2 gives 7. The result must stay within 1 to 10, or Thread.setPriority throws
      // IllegalArgumentException.
      setPriority(getPriority() + this.fle.getPriority());
	  	// Thread.sleep takes milliseconds, so the value the entry returns is used as milliseconds.
	  	long interv = fle.getInterval();
      // The loop ends on the interrupt flag, which is set by another thread or by the pass itself
      // on errors, or when the sleep is interrupted.
      while (!isInterrupted()) {
        if (log.isDebugEnabled()) log.debug("starting file monitor for: " + entryPrfx);
        // This is the lock interrupt takes, so an outside interrupt cannot delete scan files while
        // this pass is still using them.
        synchronized (this) {
          monitor();
        }

	  		// Test mode makes exactly one pass and then ends the thread.
	  		if (testmode) {
          break;
        }

	  		log.info(entryPrfx + " waiting ...");
        try {
	  			sleep(interv);
        } catch (InterruptedException e) {
          // An interrupt during the sleep ends the loop without another pass.
          break;
        }
      }
      if (log.isDebugEnabled()) log.debug("file monitor stopped: " + entryPrfx);
      NDC.pop();
    }

    /**
     * checkTime is taken before the scan and becomes both the new lastCheck and the name of the
     * new scan file, so the kept scan file and the recorded lastCheck agree after a successful
     * pass.
     */
    private void monitor() {
      long checkTime = System.currentTimeMillis();
      long lastCheckTime = fle.getLastCheck();

      // generate new persistent scan file name
      this.newPpsf = createNewPpsf(statusFile.getParentFile(), entryPrfx, checkTime);
      
      // Only a pass that ends without FileLoaderException advances lastCheck and swaps scan files.
      // After a failure, lastCheck and ppsf stay as they were, so the next pass compares against
      // the same previous scan.
      try {
        check(fle.getRootURL(),checkTime,lastCheckTime);
        fle.setLastCheck(checkTime);
        if (log.isDebugEnabled()) log.debug(entryPrfx + ": deleting ppsf (2)" + ppsf + " ... ");
        // The old scan file goes once the pass has succeeded; ppsf then points at the file the
        // next pass reads.
        if (ppsf.exists()) if (!ppsf.delete()) {
          log.warn(entryPrfx + ": could not delete persistent previous scan file " + ppsf);
        }
        ppsf = newPpsf;
      } catch (FileLoaderException flEx) {
        log.error("(" + entryPrfx + ") " + flEx.getMessage(),flEx);
        // Halting needs the property to be exactly "1"; any other value only logs the error and
        // keeps the thread running.
        if (System.getProperty("org.bradetia.adapter.file.loader.halt_on_handler_error","0").equals("1")) {
          // On this path the status is not written, because interrupt sets the flag tested just
          // below, so status.prop keeps the last recorded lastCheck.
          if (ppsf.exists()) ppsf.delete();
          log.info("status not saved to allow restart");
          log.error("shutting down thread ...");
          interrupt();
        }
      }
	    // Test mode never rewrites status.prop, and an interrupted pass skips the write too,
	    // whether it was halted, failed inside check, or stopped from outside.
	    if (testmode || isInterrupted()) return;

      log.info(entryPrfx + " status saved");
      // Status is written after every other pass, including one whose FileLoaderException was only
      // logged; in that case the value written is the unchanged earlier lastCheck.
      writeStatusFile();
    }

    /**
     * Recursive walk from the entry root. A file that passes the entry's file rule goes to the
     * driver, and a directory that matches the dir rule goes to the driver whole. Any other
     * directory is scanned with FileDirectoryMonitor and each item it reports is checked in turn.
     * lastCheckTime is only passed along the recursion.
     */
    private void check(File fileOrDir, long checkTime, final long lastCheckTime)
    throws FileLoaderException {
      // A file on an entry that does not handle files, or a path that is neither a file nor a
      // directory, falls through both branches and is ignored.
      if (fileOrDir.isFile() && fle.isHandlingFiles()) {
        if (fle.wouldHandleFile(fileOrDir.getName())) {
          if (log.isDebugEnabled()) log.debug(entryPrfx + " handling FILE: " + fileOrDir.getName());
		  	  this.driver.execute(fileOrDir);
          // Deletion follows the driver's return, so if execute throws, the file is left in place.
          if (fle.getDeleteFile()) fileOrDir.delete();
        }
      } else if (fileOrDir.isDirectory()) {
        // A matching directory is handed over as one item, and its contents are not walked.
        if (fle.isHandlingDirs() && fle.wouldHandleDir(fileOrDir.getName())) {
          if (log.isDebugEnabled()) log.debug(entryPrfx + " handling DIRECTORY: " + fileOrDir.getName());
		  	  this.driver.execute(fileOrDir);
		  	} else {
          // The sorter is passed on by class name, or as null when the entry has none.
          String sorterClassName = (fle.getFileSorterClass() != null) ? fle.getFileSorterClass().getName() : null;
          FileDirectoryMonitor fdm = null;
          try {
            // Every directory in the tree gets its own FileDirectoryMonitor, and all of them are
            // given the same ppsf and newPpsf.
            fdm = new FileDirectoryMonitor(fileOrDir,fle.getFileFilter(),ppsf,sorterClassName);
          } catch (IOException ioe) {
            // A failure to set up or run a scan interrupts this monitor and returns without an
            // exception, so monitor carries on past check and then sees the interrupt flag and
            // skips the status write.
            log.error(entryPrfx + ": " + ioe.getMessage(),ioe);
            interrupt();
            return;
          }

          List[] allFiles = null;
          try {
            allFiles = fdm.check(checkTime, newPpsf);
          } catch (IOException ioe) {
            log.error(entryPrfx + ": " + ioe.getMessage(),ioe);
            interrupt();
            return;
          }
          // The two lists from the scan are joined in order, first before second, and each element
          // is checked recursively, so subdirectories are walked depth-first in that order.
          List files = new ArrayList(allFiles[0]);
          files.addAll(allFiles[1]);
          for (Iterator fileIter = files.iterator();fileIter.hasNext(); ) check((File)fileIter.next(),checkTime,lastCheckTime);
		  	}
		  }
    }

    
    private long getDirTimeStamp(File dir) {
      long mtime = dir.lastModified();
      long ftime;
      File[] dl = dir.listFiles();
      for (int i = 0; i < dl.length; i++) {
        ftime = dl[i].isFile() ? dl[i].lastModified() : this.getDirTimeStamp(dl[i]);
        if (mtime < ftime) mtime = ftime;
      }
      return mtime;
    }

    /**
     * All monitors lock the shared statusFile object, so their read-modify-write cycles on
     * status.prop do not interleave with each other. Only the line starting with this entry's
     * "<prefix>lastCheck=" is replaced; every other line is copied unchanged, and an entry with no
     * such line gets none added.
     */
    void writeStatusFile() {
      synchronized (statusFile) {
        try {
          StringBuilder content = new StringBuilder();
          BufferedReader reader = new BufferedReader(new FileReader(statusFile));
          String line;
          String lineSep = System.getProperty("line.separator");
          // The match includes "lastCheck=", so prefix "org.bradetia.adapter.file.loader.1." does
          // not touch the line of "org.bradetia.adapter.file.loader.10.".
          String ts = entryPrfx + "lastCheck=";
          while((line = reader.readLine()) != null) {
            if (line.startsWith(ts)) {
              content.append(ts).append(String.valueOf(fle.getLastCheck())).append(lineSep);
              continue;
            }
            content.append(line).append(lineSep);
          }
          reader.close();
          // The file is truncated only after its whole content has been read into memory.
          PrintWriter writer = new PrintWriter(new FileWriter(statusFile));
          writer.print(content.toString());
          writer.flush();
          writer.close();
        } catch (Exception e) {
          log.error("FileLoader (" + entryPrfx + "): failed writing status: " + e.getMessage(),e);
          // Any exception here, including a missing status.prop, stops this monitor through
          // interrupt.
          interrupt();
        }
      }
    }

    String getEntryPrefix() {
      return this.entryPrfx;
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  // shutdown thread
  ////////////////////////////////////////////////////////////////////////////

  public class MonitorShutdown extends Thread {
    /**
     * This is the same set instance that FileLoader holds, so the hook sees monitors added or
     * removed after it was registered, and sees nothing if stopFileMonitors has cleared it.
     */
    final Set  ms;

    public MonitorShutdown(Set monitorSet) {
      this.ms = monitorSet;
    }

    /**
     * Runs as a JVM shutdown hook and interrupts each monitor, which also removes that monitor's
     * surplus scan files; it does not wait for the threads to end.
     */
    public void run() {
      Iterator moit = ms.iterator();
      if (moit.hasNext()) log.info("shutting down file monitors ...");
      while (moit.hasNext()) {
        FileMonitor fm = (FileMonitor)moit.next();
        log.info("   " + fm.getEntryPrefix());
        fm.interrupt();
      }
    }
  }

  /**
   * Chooses one of two option groups, turns the chosen options into system properties, then builds
   * the loader and starts its monitors. The monitor threads are created from the main thread and
   * so inherit its non-daemon status, which keeps the JVM running after main returns unless test
   * mode ends them after one pass.
   */
  public static void main(String[] args) {
    LoggingSystem.setUp();
    // INFO is the starting level; --logging can change it or load a log4j configuration instead.
    Logger.getRootLogger().setLevel(Level.INFO);
    
    CmdLine cmdLine = new CmdLine(args);
    CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
    // The branch is chosen by group name, so this literal must stay equal to OPT_GROUP_NAME_1 in
    // CmdLine.
    if (clog.getName().equals("command line configured")) {
      String repUrl = clog.findOptByLongName("repurl").getValue();
      boolean inTestMode = clog.findOptByLongName("test").isGiven();
      boolean haltOnErrors = clog.findOptByLongName("halt_on_errors").isGiven();
      String fhcn = clog.findOptByLongName("fhcn").getValue();
      String fscn = clog.findOptByLongName("fscn").getValue();
      String interval = clog.findOptByLongName("interval").getValue();
      boolean delete = clog.findOptByLongName("delete").isGiven();
      String organization = clog.findOptByLongName("org").getValue();
      String creator = clog.findOptByLongName("creator").getValue();
      String title = clog.findOptByLongName("title").getValue();
      String description = clog.findOptByLongName("description").getValue();
      String role = clog.findOptByLongName("role").getValue();
      String status = clog.findOptByLongName("status").getValue();
      String mimeType = clog.findOptByLongName("mimetype").getValue();
      String dir = clog.findOptByLongName("dir").getValue();
      String file = clog.findOptByLongName("file").getValue();
      String script = clog.findOptByLongName("script").getValue();
      String logging = clog.findOptByLongName("logging").getValue();
      // Only "debug", "warn" and "info" set a level. Any other value must parse as a URL whose
      // path names a log4j properties file, which configureAndWatch also rereads when it changes;
      // an unparsable value exits with status -1.
      if (logging != null) {
        if (logging.equals("debug"))      {
          Logger.getRootLogger().setLevel(Level.DEBUG);
        } else if (logging.equals("warn"))  {
          Logger.getRootLogger().setLevel(Level.WARN);
        } else if (logging.equals("info"))  {
          Logger.getRootLogger().setLevel(Level.INFO);
        }
        else {
          URL log4jCfgUrl = null;
          try {
            log4jCfgUrl = new URL(logging);
          } catch (MalformedURLException mfue) {
            log.error("invalid value for --logging: " + logging);
            System.exit(-1);
          }
          PropertyConfigurator.configureAndWatch(log4jCfgUrl.getPath());
        }
      }

      try {
        // The repository must be given as a URL, and only its path is stored, so "file:/srv/repo"
        // becomes "/srv/repo".
        System.setProperty("org.bradetia.adapter.file.repository",new URL(repUrl).getPath());
      } catch (MalformedURLException mfue) {
        log.error("invalid repository URL (" + repUrl + "): " + mfue.getMessage());
        System.exit(-1);
      }

      System.setProperty("org.bradetia.adapter.file.loader.testmode",inTestMode ? "1" : "0");
      System.setProperty("org.bradetia.adapter.file.loader.halt_on_handler_error",haltOnErrors ? "1" : "0");
      // fhcn is declared REQ_OPT and its value goes into the defaults. The optional values are set
      // only when given, so without --interval the constructor's default of 30 applies.
      System.setProperty("org.bradetia.adapter.file.loader.default.filehandler.class",fhcn);
      if (fscn != null) System.setProperty("org.bradetia.adapter.file.loader.default.filesorter.class",fscn);
      if (interval != null) System.setProperty("org.bradetia.adapter.file.loader.default.interval",interval);
      System.setProperty("org.bradetia.adapter.file.loader.default.deleteFile",delete ? "1" : "0");
      if (organization != null ) System.setProperty("org.bradetia.adapter.file.loader.default.organization",organization);
      if (creator != null) System.setProperty("org.bradetia.adapter.file.loader.default.author",creator);
      if (description != null) System.setProperty("org.bradetia.adapter.file.loader.default.description",description);
      if (title != null) System.setProperty("org.bradetia.adapter.file.loader.default.title",title);
      if (role != null) System.setProperty("org.bradetia.adapter.file.loader.default.role",role);
      if (status != null) System.setProperty("org.bradetia.adapter.file.loader.default.status",status);
      if (mimeType != null) System.setProperty("org.bradetia.adapter.file.loader.default.mimetype",mimeType);
      // dir, file and script go to entry "1", the only entry a command-line setup creates.
      if (dir != null) System.setProperty("org.bradetia.adapter.file.loader.1.dir",dir);
      if (file != null) System.setProperty("org.bradetia.adapter.file.loader.1.file",file);
      if (script != null) System.setProperty("org.bradetia.adapter.file.loader.1.script",script);

      // Exactly one non-option argument must name the root directory; otherwise the program exits
      // with status -1.
      String[] nonOptArgv = cmdLine.getNonOptArgv();
      if (nonOptArgv.length != 1) {
        log.error("excatly one directory needs to be given");
        System.exit(-1);
      }
      File rootDir = null;
      try {
        // A string that parses as a URL contributes its path, so "file:/data/in" becomes
        // "/data/in"; a plain path has no protocol, fails to parse, and is used as given.
        URL rootDirURL = new URL(nonOptArgv[0]);
        rootDir = new File(rootDirURL.getPath());
      } catch (MalformedURLException mfue) {
        rootDir = new File(nonOptArgv[0]);
      }
      if (!rootDir.exists() || !rootDir.isDirectory()) {
        log.error("cannot find directory " + nonOptArgv[0]);
        System.exit(-1);
      }
      // Stored as an absolute path, this rootURL key is what makes the constructor create entry
      // "1".
      System.setProperty("org.bradetia.adapter.file.loader.1.rootURL",rootDir.getAbsolutePath());
    } else {
      // The file-configured branch reads the same shared options, but replaces dir, file, script
      // and the root argument with a configuration file URL.
      String repUrl = clog.findOptByLongName("repurl").getValue();
      boolean inTestMode = clog.findOptByLongName("test").isGiven();
      boolean haltOnErrors = clog.findOptByLongName("halt_on_errors").isGiven();
      String fhcn = clog.findOptByLongName("fhcn").getValue();
      String fscn = clog.findOptByLongName("fscn").getValue();
      String interval = clog.findOptByLongName("interval").getValue();
      boolean delete = clog.findOptByLongName("delete").isGiven();
      String organization = clog.findOptByLongName("org").getValue();
      String creator = clog.findOptByLongName("creator").getValue();
      String title = clog.findOptByLongName("title").getValue();
      String description = clog.findOptByLongName("description").getValue();
      String role = clog.findOptByLongName("role").getValue();
      String status = clog.findOptByLongName("status").getValue();
      String mimeType = clog.findOptByLongName("mimetype").getValue();
      String cfgUrl = clog.findOptByLongName("config").getValue();
      String logging = clog.findOptByLongName("logging").getValue();
      if (logging != null) {
        if (logging.equals("debug"))      {
          Logger.getRootLogger().setLevel(Level.DEBUG);
        } else if (logging.equals("warn"))  {
          Logger.getRootLogger().setLevel(Level.WARN);
        } else if (logging.equals("info"))  {
          Logger.getRootLogger().setLevel(Level.INFO);
        }
        else {
          URL log4jCfgUrl = null;
          try {
            log4jCfgUrl = new URL(logging);
          } catch (MalformedURLException mfue) {
            log.error("invalid value for --logging: " + logging);
            System.exit(-1);
          }
          PropertyConfigurator.configureAndWatch(log4jCfgUrl.getPath());
        }
      }

      try {
        System.setProperty("org.bradetia.adapter.file.repository",new URL(repUrl).getPath());
      } catch (MalformedURLException mfue) {
        log.error("invalid repository URL (" + repUrl + "): " + mfue.getMessage());
        System.exit(-1);
      }

      System.setProperty("org.bradetia.adapter.file.loader.testmode",inTestMode ? "1" : "0");
      System.setProperty("org.bradetia.adapter.file.loader.halt_on_handler_error",haltOnErrors ? "1" : "0");
      System.setProperty("org.bradetia.adapter.file.loader.default.filehandler.class",fhcn);
      if (fscn != null) System.setProperty("org.bradetia.adapter.file.loader.default.filesorter.class",fscn);
      if (interval != null) System.setProperty("org.bradetia.adapter.file.loader.default.interval",interval);
      System.setProperty("org.bradetia.adapter.file.loader.default.deleteFile",delete ? "1" : "0");
      if (organization != null ) System.setProperty("org.bradetia.adapter.file.loader.default.organization",organization);
      if (creator != null) System.setProperty("org.bradetia.adapter.file.loader.default.author",creator);
      if (description != null) System.setProperty("org.bradetia.adapter.file.loader.default.description",description);
      if (title != null) System.setProperty("org.bradetia.adapter.file.loader.default.title",title);
      if (role != null) System.setProperty("org.bradetia.adapter.file.loader.default.role",role);
      if (status != null) System.setProperty("org.bradetia.adapter.file.loader.default.status",status);
      if (mimeType != null) System.setProperty("org.bradetia.adapter.file.loader.default.mimetype",mimeType);

      InputStream cfgIn = null;
      try {
        // Failure to open or read the configuration ends the program with status -1 before any
        // monitor exists.
        cfgIn = new URL(cfgUrl).openStream();
      } catch (IOException ioe) {
        log.error("when trying to read configuration from " + cfgUrl + ": " + ioe.getMessage());
        System.exit(-1);
      } 
      Properties cfgMap = new Properties();
      try {
        cfgMap.load(cfgIn);
        cfgIn.close();
      } catch (IOException ioe) {
        log.error("when trying to read configuration from " + cfgUrl + ": " + ioe.getMessage());
        System.exit(-1);
      }

      // Every key is "<mid>.<option>", where mid is all text before the last dot. For example,
      // "a.fhcn=x.Y" becomes "org.bradetia.adapter.file.loader.a.filehandler.class=x.Y". An
      // unknown option ends the program.
      for (Iterator cfgIter = cfgMap.keySet().iterator();cfgIter.hasNext(); ) {
        // This loop runs after the shared options are stored, so a key with mid "default", such as
        // "default.interval=10", overrides the --interval value.
        String opt = (String)cfgIter.next();
        if (opt.endsWith(".fhcn") || opt.endsWith(".filehandler")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".filehandler.class",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".fscn") || opt.endsWith(".filesorter")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".filesorter.class",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".interval")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".interval",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".priority")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".priority",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".delete") || opt.endsWith(".deleteFile")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".deleteFile",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".org")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".organization",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".creator") || opt.endsWith(".author")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".author",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".title")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".title",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".description")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".description",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".role")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".role",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".status")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".status",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".mimetype")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".mimetype",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".rooturl") || opt.endsWith(".rootURL")) {
          try {
            System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".rootURL",new URL((String)cfgMap.get(opt)).getPath());
          } catch (MalformedURLException mfue) {
            log.error("invalid root URL (" + (String)cfgMap.get(opt) + "): " + mfue.getMessage());
            System.exit(-1);
          }
        } else if (opt.endsWith(".dir")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".dir",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".file")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".file",(String)cfgMap.get(opt));
        } else if (opt.endsWith(".script")) {
          System.setProperty("org.bradetia.adapter.file.loader." + opt.substring(0,opt.lastIndexOf('.')) + ".script",(String)cfgMap.get(opt));
        } else {
          log.error("invalid configuration option read from " + cfgUrl + ": " + opt + "=" + (String)cfgMap.get(opt));
          System.exit(-1);
        }
      }
    }

    // The repository path pushed here is copied into every monitor thread by runFileMonitors and
    // so becomes part of their log context.
    try {
      NDC.push("FileLoader@" + System.getProperty("org.bradetia.adapter.file.repository"));
      FileLoader fl = new FileLoader();
      fl.runFileMonitors();
    } catch (Exception regEx) {
      // Any failure in construction or start-up is only logged; main then returns, and the JVM
      // exits unless monitors were already started.
      log.error(regEx.getMessage(),regEx);
    }
    NDC.pop();
  }

  /**
   * Declares the option tables and usage text of the two modes, which main tells apart by group
   * name.
   */
  static class CmdLine extends org.bradetia.util.system.CmdLine {
    private static final String OPT_GROUP_NAME_1 = "command line configured";
    private static final String OPT_GROUP_NAME_2 = "file configured";
    
    /**
     * Options of the command-line mode; main reads each of these by long name and expects the root
     * directory as the single non-option argument.
     */
    private static final Opt[] opts1 = {
        new Opt("repurl",'r',OptType.REQ_OPT,ArgType.REQ_ARG,"URL","file repository URL"),
        new Opt("test",'t',OptType.OPT_OPT,ArgType.NO_ARG,null,"run linker in test mode (don't link anything)"),
        new Opt("halt_on_errors",OptType.OPT_OPT,ArgType.NO_ARG,null,"shut down monitor thread on exception thrown"),
        new Opt("fhcn",'H',OptType.REQ_OPT,ArgType.REQ_ARG,"class","qualified class name of file handler"),
        new Opt("fscn",'S',OptType.OPT_OPT,ArgType.REQ_ARG,"class","qualified class name of file sorter"),
        new Opt("interval",'I',OptType.OPT_OPT,ArgType.REQ_ARG,"sec","interval to track dirctories for new or updated files"),
        new Opt("delete",'D',OptType.OPT_OPT,ArgType.NO_ARG,null,"delete source files after processing"),
        new Opt("org",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default organization"),
        new Opt("creator",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default file creator"),
        new Opt("title",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default file title"),
        new Opt("description",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file description"),
        new Opt("role",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file role"),
        new Opt("status",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file status"),
        new Opt("mimetype",OptType.OPT_OPT,ArgType.REQ_ARG,"mimetype","default file mime type"),
        new Opt("dir",OptType.OPT_OPT,ArgType.REQ_ARG,"wildcard[,wildcard]*","identify directory nodes to be treated as structured documents"),
        new Opt("file",OptType.OPT_OPT,ArgType.REQ_ARG,"wildcard[,wildcard]*","select files to be handled in monitored directory"),
        new Opt("script",OptType.OPT_OPT,ArgType.REQ_ARG,"URL","customized Java file to prepare document linking"),
        new Opt("logging",'L',OptType.OPT_OPT,ArgType.REQ_ARG,"level|URL","log4j logging level: debug, warn, info (default) or file URL of log4j config file"),
      };

    /**
     * Options of the file mode: the shared options plus --config, whose property file defines each
     * monitor.
     */
    private static final Opt[] opts2 = {
        new Opt("repurl",'r',OptType.REQ_OPT,ArgType.REQ_ARG,"URL","file repository URL"),
        new Opt("test",'t',OptType.OPT_OPT,ArgType.NO_ARG,null,"run linker in test mode (don't link anything)"),
        new Opt("halt_on_errors",OptType.OPT_OPT,ArgType.NO_ARG,null,"shut down monitor thread on exception thrown"),
        new Opt("fhcn",'H',OptType.REQ_OPT,ArgType.REQ_ARG,"class","qualified class name of default file handler"),
        new Opt("fscn",'S',OptType.OPT_OPT,ArgType.REQ_ARG,"class","qualified class name of default file sorter"),
        new Opt("interval",'I',OptType.OPT_OPT,ArgType.REQ_ARG,"sec","interval to track dirctories for new or updated files"),
        new Opt("delete",'D',OptType.OPT_OPT,ArgType.NO_ARG,null,"default for deletion of source files after processing"),
        new Opt("org",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default organization"),
        new Opt("creator",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default file creator"),
        new Opt("title",OptType.OPT_OPT,ArgType.REQ_ARG,"id","default file title"),
        new Opt("description",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file description"),
        new Opt("role",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file role"),
        new Opt("status",OptType.OPT_OPT,ArgType.REQ_ARG,"text","default file status"),
        new Opt("mimetype",OptType.OPT_OPT,ArgType.REQ_ARG,"mimetype","default file mime type"),
        new Opt("config",'C',OptType.REQ_OPT,ArgType.REQ_ARG,"URL","configuration file (see below)"),
        new Opt("logging",'L',OptType.OPT_OPT,ArgType.REQ_ARG,"level|URL","log4j logging level: debug, warn, info (default) or file URL of log4j config file")
      };

    private static final OptGroup[] groups = { new OptGroup(OPT_GROUP_NAME_1,opts1,"dir"),
                                               new OptGroup(OPT_GROUP_NAME_2,opts2)
                                              };

    /**
     * The last text lists the property file syntax that main's configuration loop translates; an
     * option added to it needs a matching branch in that loop, or the file is rejected.
     */
    CmdLine(String[] argv) {
      super("java " + FileLoader.class.getName(),
        argv,
        groups,
        "Parametric loader for files.\nMonitors a number of directories. Adding or updating a file in one of these directories\nwill cause this file to be processed by the associated file handler to create an new entry\nin the file repository.",
        "A comand line configured setup takes a directory (either as path or as URL) and handles\nall files found in the directory (possibly restricted by a --file option).\n\nA file configured setup reads its configuration from a property file according to\nthe following syntax:\n<mid>.fhcn=<class>                 qualified class name of file handler\n<mid>.fscn=<class>                 qualified class name of file sorter (optional)\n<mid>.interval=<sec>               interval to track dirctories for new or updated files (optional)\n<mid>.priority=<-3...3>            relative priority of monitor thread (optional)\n<mid>.delete=<1|0>                 delete source files after processing (optional)\n<mid>.org=<id>                     default organization (optional)\n<mid>.creator=<id>                 default file creator (optional)\n<mid>.title=<id>                   default file title (optional)\n<mid>.description=<text>           default file description (optional)\n<mid>.role=<text>                  default file role (optional)\n<mid>.status=<text>                default file status (optional)\n<mid>.mimetype=<mimetype>          default file mime type (optional)\n<mid>.rooturl=<URL>                monitored directory URL\n<mid>.dir=<wildcard[,wildcard]*>   identify directory nodes to be treated as structured documents (optional)\n<mid>.file=<wildcard[,wildcard]*>  select files to be handled in monitored directory (optional)\n<mid>.script=<URL>                 customized Java file to prepare document linking\nwhere <mid> uniquely identifies the directory monitor");
    }
  }
}
