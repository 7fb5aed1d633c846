/*
 * Imports files from a local directory by mapping each new or modified file through a configurable
 * mapper, and rebuilds single objects on request. startupCustomized checks the directory and
 * creates the directory lock and the file monitor that every poll relies on, so it must run before
 * getInfoObjects. Each getInfoObjects call locks the directory, asks the monitor for changes while
 * writing a new status file, then releases the lock. It then loads each changed file as a
 * Repository dataset (late-bound) or as an ObjectSet (early-bound), resolves and builds a mapper
 * by reflection, maps into the caller's collections and clears the source data again.
 * isSrcDataLateBound caches the binding mode in a field that every other method consults, and
 * getERMObject and main reuse the same resolve-construct-map sequence.
 */
package org.bradetia.adapter.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.DummyInformationObjectEntry;
import org.bradetia.adapter.EventReceiver;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperImport;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.util.DirectoryLock;
import org.bradetia.adapter.util.FileDirectoryMonitor;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Inforef;
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.RepositoryException;
import org.bradetia.dataset.Schema;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.mapping.PlugableRep2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.logging.LoggingSystem;

/**
 * File wrapper for <code>NativeSystemWrapperImport</code>.
 *
 * <p>The file wrapper processes files in a file system directory
 * (the <em>native file repository</em>). The URL identifying the native file
 * repository must be a <tt>file</tt> URL identifying a directory in the file
 * system of the local host.
 *
 * <p>Differences of the native file repository between successive calls
 * (polling intervals) of the <code>getInfoObjects(InformationDirectory,
 * ObjectSet, Map, List)</code> method are detected by a directory monitor.
 * Directory entries are sorted by a user defined file sorter prior to
 * detecting differences and prior to processing files.
 * 
 * <br>
 * <b>Revision:</b> $Revision: 003bbd9709d5 $
 *
 */
public class FileWrapperImport extends NativeSystemWrapperImport {
  private static final Logger log = Logger.getLogger(FileWrapperImport.class);

  /**
   * Filled from the keyword string by AdapterAccessPointBase.extractRevision and returned
   * unchanged by getApplicationRevision.
   */
  static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 003bbd9709d5 $");
  /**
   * getApplication appends "_" and the mapper class name, so an mcn of "a.B" reports
   * "file.FileWrapperImport_a.B", and a null mcn gives "file.FileWrapperImport_null" by string
   * concatenation.
   */
  static final String APPLICATION = "file.FileWrapperImport";
  static final String APPLICATIONREVISION = REVISION;
  static final String NAME = "Parametric File Wrapper for Import";
  
  /** wait point: about to import available file */
  public static final byte WAIT_FOR_EVENT_BEFORE_FILE = -11;
  /** wait point: just imported available file */
  public static final byte WAIT_FOR_EVENT_AFTER_FILE = -12;
  
  static {
    // Runs once at class load and pairs each wait code with its description, before any instance
    // passes the code to PublisherBase.waitPoint in getInfoObjects.
    EventReceiver.registerWaitCondition(
      WAIT_FOR_EVENT_BEFORE_FILE, "wait for event before processing file"
    );
    EventReceiver.registerWaitCondition(
      WAIT_FOR_EVENT_AFTER_FILE, "wait for event after processing file"
    );
  }
  
  /**
   * getInfoObjects appends "." and the poll time in milliseconds, so a poll at time 1000 writes
   * "filemon.stat.1000" into the adapter's application directory.
   */
  private static final String fmStatFileNamePrfx = "filemon.stat";

  /**
   * Created in startupCustomized and held by getInfoObjects only while the monitor compares the
   * directory, never while files are mapped.
   */
  private DirectoryLock readRepLock = null;
  
  /**
   * Created in startupCustomized from the directory, the sorter class name and the status file of
   * the previous poll; getInfoObjects calls its check method once per poll.
   */
  private FileDirectoryMonitor monitor = null;
  
  /**
   * Only the path part of this URL is used to locate the directory; getTarget reports the whole
   * URL text.
   */
  private URL repDirURL = null;
  /**
   * Forwarded unchanged to the FileDirectoryMonitor, which orders the directory entries with this
   * sorter class.
   */
  private String fscn = null;
  /**
   * A null value selects PlugableOs2OsMapper.Null in both isSrcDataLateBound and getMapperClass.
   */
  private String mcn = null;

  /**
   * Null until isSrcDataLateBound first succeeds; after that every later call returns the cached
   * answer without loading classes again.
   */
  Boolean isSrcDataLateBound = null;

  /**
   * Creates a new <code>FileWrapperImport</code> instance.
   *
   * @param repDirURL the URL identifying the file repository, must be a file
   * URL identifying a directory.
   * @param fscn fully qualified class name of file sorter
   * @param mcn fully qualified class name of mapper
   * @exception MalformedURLException if the given repDirURL cannot be converted
   * to a valid <code>URL</code>.
   */
  public FileWrapperImport(String repDirURL, String fscn, String mcn)
    throws MalformedURLException
  {
    // Only parses the URL; whether the directory exists is not checked until startupCustomized.
    super();
    this.repDirURL = new URL(repDirURL);
    this.fscn = fscn;
    this.mcn = mcn;
  }
  /**
   * Validates the repository directory and builds readRepLock and monitor; any failure is reported
   * as NativeSystemWrapperException, so the wrapper never starts with either field left null.
   */
  protected void startupCustomized() throws NativeSystemWrapperException
  {
    log.info("checking repository ...");
    // make sure the repository given by repDirURL exists and is a
    // directory
    File repDir = new File(repDirURL.getPath());
    // The URL path is used directly as a local file path, so a URL such as file:/data/in refers to
    // the directory /data/in.
    if (!repDir.exists())
      throw new NativeSystemWrapperException(
	"cannot find file repository " + repDirURL + " (" + repDir + ")"
      );
	  
    if (!repDir.isDirectory())
      throw new NativeSystemWrapperException(
	"file repository URL does not identify a directory " + repDirURL +
	" (" + repDir + ")"
      );

    // a lock for access on the directory is needed; the getInfoObjects
    // method locks the directory while checking for updates.
    if (!repDir.getParentFile().canWrite())
      throw new NativeSystemWrapperException(
	"write permission required to set lock for " + repDirURL + 
	" (" + repDir + ")"
      );
    
    // The lock is built only after all three directory checks, so a missing, non-directory or
    // unwritable repository fails before any lock state exists.
    if (log.isDebugEnabled())
      log.debug("   instatiating read repository lock manager");
    try {
      // The lock file is named ".rwlock", and its owner text is the adapter's class name and RCID
      // separated by one space, e.g. "x.Adapter 42".
      readRepLock = new DirectoryLock(
	repDir, ".rwlock", getAdapter().getClass().getName() + " " +
	getAdapter().getRCID()
      );
    }
    catch(IOException ioe) {
      String msg = "when setting lock for " + repDir + ": " + ioe.getMessage();
      log.error(msg);
      throw new NativeSystemWrapperException(msg, ioe);
    }
    
    log.info("repository check done.");
    log.info("setting up directory file monitor");
    // The status property names the monitor state file written by an earlier poll, relative to the
    // adapter's application directory; when the property is absent, ppsf stays null.
    String ppsfName = getAdapter().getStatus().getProperty("fmStatFileName");
    File ppsf = null;
    if (ppsfName != null)
      ppsf = new File(getAdapter().getStatus().getAppDir(), ppsfName);
    
    try {
      // An IOException here, for example from reading the previous status file, is wrapped so that
      // startup fails.
      monitor = new FileDirectoryMonitor(repDir, null, ppsf, fscn);
    }
    catch (IOException ioe) {
      String msg = "when setting up directory file monitor: " + ioe.getMessage();
      throw new NativeSystemWrapperException(msg, ioe);
    }
    
    log.info("repository for files is: " + repDir);

  }

  /**
   * Nothing to release here, because readRepLock is cleared inside each poll rather than held
   * between polls.
   */
  protected void shutdownCustomized() throws NativeSystemWrapperException {
  }

  public String getApplication() { return APPLICATION + "_" + mcn; }
  public String getApplicationRevision() { return APPLICATIONREVISION; }
  /**
   * Reports the repository URL exactly as it was parsed in the constructor.
   */
  public String getTarget() { return repDirURL.toString(); }
  public String getName() { return NAME; }

  /**
   * Loads the mapper class named by mcn, or PlugableOs2OsMapper.Null when mcn is null. A subtype
   * of PlugableRep2OsMapper means files are imported into a Repository, and a subtype of
   * PlugableOs2OsMapper means they are read as object sets. Any other class throws. Because a
   * failure leaves the cache null, the next call tries again.
   */
  protected boolean isSrcDataLateBound()
      throws NativeSystemWrapperException
  {
    if (isSrcDataLateBound == null)
    {
      Class mc = null;
      if (mcn == null)
      {
        log.info("no mapper class given, assuming direct TGEB input");
        String nullMcn = PlugableOs2OsMapper.Null.class.getName();
        try
        {
          mc = Class.forName(nullMcn);
        }
        catch ( ClassNotFoundException cnfe )
        {
          String msg = "could not find mapper class " + nullMcn + " " +
              "... giving up";
          log.error(msg);
          throw new NativeSystemWrapperException(msg);
        }
      }
      else
      {
        try
        {
          mc = Class.forName(mcn);
        }
        catch ( ClassNotFoundException cnfe )
        {
          String msg = "could not find mapper class " + mcn + " " +
              "... giving up";
          log.error(msg);
          throw new NativeSystemWrapperException(msg);
        }
      }
      // The Rep2Os test comes first, so a class that is assignable to both mapper types is treated
      // as late-bound.
      if (PlugableRep2OsMapper.class.isAssignableFrom(mc)) {
        isSrcDataLateBound = true;
      } else if (PlugableOs2OsMapper.class.isAssignableFrom(mc)) {
        isSrcDataLateBound = false;
      } else {
        String msg = "invalid mapper class, must be sub-type of either " + 
	  PlugableRep2OsMapper.class.getName() + " or " +
	  PlugableOs2OsMapper.class.getName();
        log.error(msg);
        throw new NativeSystemWrapperException(msg);
      }
    }
    // Auto-unboxing of the cached Boolean; it is non-null here because every branch above either
    // sets it or throws.
    return isSrcDataLateBound;
  }

  protected void initiateTransactionCustomized()
    throws NativeSystemWrapperException
  {
  }

  protected void terminateTransactionCustomized()
    throws NativeSystemWrapperException
  {
  }

  /**
   * Updates information objects from the file repository accessible through
   * the directory specified in the URL used to instantiate the file wrapper.
   *
   * <p>Files are processed sequentially.
   *
   * @param dstOs an empty object set for mapped information objects.
   * @param dstOsMap an emtpy hash map for mapped information objects.
   * @param ioAndEventList a list receiving the mapped information objects
   * and events.
   */
  public void getInfoObjects(
    InformationDirectory infoDir,
    ObjectSet dstOs,
    Map dstOsMap,
    List ioAndEventList
  )
  throws NativeSystemWrapperException
  {
    // Exactly one of srcRep and srcOsLst is created below, chosen by the binding mode; the other
    // stays null for the whole poll.
    Repository srcRep = null;
    List srcOsLst = null;
    File newPpsf = null;
    // Stays true until every file has been mapped, so any exception makes the finally block
    // discard the new status file and its property. The previous fmStatFileName is then still in
    // place for the next poll.
    boolean removeNewPpsf = true;

    // A single srcRep or srcOsLst is shared by every file of this poll; the inner finally empties
    // it after each file, so a mapper only ever sees the current file's data.
    try {
      // setup
      if (isSrcDataLateBound()) {
        srcRep = new Repository(getSourceDictionary());
        srcRep.autoloadSchema(true);
      } else {
        srcOsLst = new ArrayList();
      }

      getAdapter().getStatus().getLastPoll();

      // The poll time is stored as the last poll before the lock is taken, so it is recorded even
      // when the poll fails later.
      Date thisPoll = new Date();
      getAdapter().getStatus().setLastPoll(thisPoll);
	  
	  // check for changes (use the adapter's status file)
      // acquire read lock (event processing may happen here)
      try { readRepLock.set(5); }
      catch(InterruptedException ie) {
	// Interruption and an existing lock are reported as AdapterException, while an I/O failure
	// below becomes NativeSystemWrapperException; the lock is not held in any of these cases, so
	// nothing is cleared.
	log.error(ie.getMessage(), ie);
        throw new AdapterException("while setting repository lock", ie);
      }
      catch(IOException ioe) { 
	String msg = 
	  "failed to create lock file for " + readRepLock.getDirectory() +
	  ": " + ioe.getMessage();
	log.error(msg);
        throw new NativeSystemWrapperException(msg, ioe);
      }
      catch (LockExistsException lee) { 
	log.error(lee.getMessage(), lee);
        throw new AdapterException("while setting repository lock", lee);
      }
      // The new status file gets a name that is unique per poll time, so a failed poll can delete
      // its own file without touching the previous one.
      String newFmStatFileName = fmStatFileNamePrfx + "." + thisPoll.getTime();
      newPpsf = new File(getAdapter().getStatus().getAppDir(), newFmStatFileName);
      List[] files = null;

      // The monitor compares the directory with its stored state and writes the new state to
      // newPpsf; on failure the lock is cleared before rethrowing, so other lock holders are not
      // blocked.
      try { files = monitor.check(thisPoll, newPpsf); }
      catch (IOException ioe) {
        log.error(ioe.getMessage(), ioe);
        readRepLock.clear();
        throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
      }
      // release read lock
      getAdapter().getStatus().setProperty("fmStatFileName.new", newFmStatFileName);
      // The property naming the new status file is set before the lock is released; the finally
      // block removes it again if the poll does not finish.
      readRepLock.clear();
	  
      // process files that are new or modified
      PlugableMapperI mapper = null;
      // Only the first list returned by the monitor, the new or modified files, is processed here;
      // the other lists are not used by this method.
      List newFiles = files[0];
      // Files are handled one at a time in the order the monitor returned them, which follows the
      // configured file sorter.
      for (Iterator fit = newFiles.iterator(); fit.hasNext();) {
	// give others a chance to acquire read lock ...
	if (getAdapter() instanceof PublisherBase)
          ((PublisherBase)getAdapter()).waitPoint(WAIT_FOR_EVENT_BEFORE_FILE);
	// The wait point comes before fetching the next file, so an event handled there runs before
	// this file is imported.
	File file = (File) fit.next();
	// Sub-directories can appear among the changed entries and are logged and skipped, not
	// imported.
	if (file.isDirectory()) {
	  log.info("ignoring directory " + file);
	  continue;
	}
	
	log.info("processing file " + file);
        if (log.isDebugEnabled())
          log.debug("   importing file ...");
      
        if (isSrcDataLateBound()) {
          if (log.isDebugEnabled())
	    log.debug("loading dataset ...");
	  // Adds the file's data as datasets of srcRep, read from the file's URI.
	  srcRep.importData(file.toURI());
        } else {
          if (log.isDebugEnabled())
	    log.debug("loading object set ...");
	  try
	  {
	    // The object set implementation name comes from this system property and defaults to
	    // "TGEB".
	    String jebImplName = System.getProperty(
	  	"org.bradetia.adapter.import.binding", "TGEB");
	    // Each file gets a registry keyed by the wrapper name plus the current instant; the object
	    // set is read from the file's character stream in default operation and versioning modes.
	    ObjectSet srcOs = ObjectSetRegistry.getInstance(
		"FileWrapperImport "+
		Instant.now()).
		getInstance(
		jebImplName,
		new InputStreamReader(new FileInputStream(file)),
		ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT,
		null);
	    srcOsLst.add(srcOs);
	  }
	  catch ( IOException ioe )
	  {
	    // A read failure ends the whole poll; the outer finally then discards the new status file,
	    // so the same files are detected again next time.
	    throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
	  }
        }
        // Resolved per file, because an abstract configured mapper is narrowed using the schema of
        // the data just loaded.
        Class mapperClass = 
	  isSrcDataLateBound() ? getMapperClass(srcRep) : getMapperClass(srcOsLst);
	String mapperClassName = mapperClass.getName();
        if (log.isDebugEnabled())
          log.debug("mapper class is " + mapperClassName);
        // The previous mapper is reused while consecutive files resolve to the same class. It
        // still refers to the same srcRep or srcOsLst object, which now holds the current file's
        // data.
        if (mapper == null || mapper.getClass() != mapperClass) {
          if (isSrcDataLateBound()) {
            // A concrete class derived from a schema id can be of either kind, so it is checked
            // again against the binding mode.
            if (!PlugableRep2OsMapper.class.isAssignableFrom(mapperClass)) {
              String msg = "class " + mapperClassName + " is not subtype of " +
                  PlugableRep2OsMapper.class.getName() + " ... skipping";
              log.error(msg);
              throw new NativeSystemWrapperException(msg);
            }
          } else {
            if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
              String msg = "class " + mapperClassName + " is not subtype of " +
                  PlugableOs2OsMapper.class.getName() + " ... skipping";
              log.error(msg);
              throw new NativeSystemWrapperException(msg);
            }
          }
          try {
	    // getDeclaredConstructor needs these exact declared parameter types, so a mapper must
	    // declare a constructor taking (source, String, String, TimeStamp, Map), where the source
	    // is a Repository or a List depending on the mode.
	    Class[] argTypes;
	    if (isSrcDataLateBound()) {
	      argTypes = new Class[]{
	        Repository.class, String.class,
                String.class, TimeStamp.class, Map.class
              };
	    } else {
	      argTypes = new Class[]{
	        List.class, String.class,
                String.class, TimeStamp.class, Map.class
              };
	    }
            Constructor ctor = 
              mapperClass.getDeclaredConstructor(argTypes);
            // The mapper receives these values through string keys; the directory and its project
            // are added only when infoDir is non-null, and main passes null.
            Map context = new HashMap();
	    if (infoDir != null) {
              context.put(
	        "org.bradetia.directory.InformationDirectory", infoDir
	      );
	      context.put(
	        "org.bradetia.directory.schema.Project", 
	        infoDir.getProjectByName(getAdapter().getProjectName())
	      );
	    }
	    context.put("org.bradetia.adapter.Adapter", getAdapter());
	    Object[] args;
	    if (isSrcDataLateBound()) {
	      // Passes the source, the adapter RCID, the default user id and the file's last-modified
	      // time, in the order of argTypes.
	      args = new Object[]{
                srcRep,
                getAdapter().getRCID(),
                getAdapter().getDefaultUserId(),
                new TimeStamp(file.lastModified()),
		context
	      };
	    } else {
	      args = new Object[]{
                srcOsLst,
                getAdapter().getRCID(),
                getAdapter().getDefaultUserId(),
                new TimeStamp(file.lastModified()),
		context
	      };
	    }
            mapper = (PlugableMapperI)ctor.newInstance(args);
          }
          catch ( NoSuchMethodException nsme )
          {
            // Every reflective failure is wrapped and aborts the poll, so the remaining files wait
            // for the next poll.
            String msg = "class " + mapperClassName + " has no default " +
                "constructor ... giving up";
            log.error(msg);
            throw new NativeSystemWrapperException(msg, nsme);
          }
          catch ( InstantiationException ie )
          {
            String msg = "class " + mapperClassName + " is abstract and " +
                "cannot be instantiated ... givin up";
            log.error(msg);
            throw new NativeSystemWrapperException(msg, ie);
          }
          catch ( IllegalAccessException iae )
          {
            String msg = "class " + mapperClassName + " has no public " +
                "default constructor ... giving up";
            log.error(msg);
            throw new NativeSystemWrapperException(msg, iae);
          }
          catch ( InvocationTargetException ite )
          {
            String msg = "exception thrown from constructor of " +
                "class " + mapperClassName + " ... giving up";
            log.error(msg);
            throw new NativeSystemWrapperException(msg, ite);
          }
        }

        // The mapper adds the mapped information objects and events to ioAndEventList and fills
        // dstOs and dstOsMap; any exception is wrapped and aborts the poll.
        try 
        {
          if (log.isDebugEnabled())
	    log.debug("mapping ...");
          // Pass any events and information objects disctilled into the List
          mapper.map(ioAndEventList, dstOs, dstOsMap);
	  if (log.isDebugEnabled())
            log.debug("MAPPING DONE.");
        }
	catch(Exception e) {
	  log.error(e.getMessage(), e);
	  throw new NativeSystemWrapperException(e.getMessage(), e);
	}
        finally {
	  // Runs whether or not mapping succeeded, so the shared source is empty before the next file.
	  // A failed dataset removal is only logged, so cleanup continues with the remaining datasets.
	  if (isSrcDataLateBound()) {
            if (srcRep != null) {
              Iterator srcDsIter = srcRep.getDatasets().iterator();
              while (srcDsIter.hasNext())
              {
                Dataset srcDs = (Dataset)srcDsIter.next();
                if (log.isDebugEnabled())
                {
                  log.debug("   removing source dataset " + srcDs.getId() +
                      " ...");
                }
                try { srcRep.removeDataset(srcDs); }
                catch(RepositoryException re) {
                  log.error(re.getMessage(), re);
                }
              }
            }
          } else {
            if (srcOsLst != null) {
              Iterator srcOsIter = srcOsLst.iterator();
              while (srcOsIter.hasNext())
              {
                ObjectSet srcOs = (ObjectSet)srcOsIter.next();
                if (log.isDebugEnabled())
                {
                  log.debug("   removing source object set " + srcOs.getRCID() +
                      " ...");
                }
                // The entry is taken out of the list before the object set is removed, so the next
                // file's getMapperClass sees only its own object set.
                srcOsIter.remove();
                srcOs.remove();
              }
            }
          }
	}
	
	// wait for events, before obtaining the lock for processing the next file
        if (getAdapter() instanceof PublisherBase)
          ((PublisherBase)getAdapter()).waitPoint(WAIT_FOR_EVENT_AFTER_FILE);
      }
      // all went OK, so keep the new poll status file
      removeNewPpsf = false;
    }
    finally {
      // newPpsf is still null if the failure happened before the status file name was built; in
      // that case only the property is removed.
      if (removeNewPpsf) {
        if (log.isDebugEnabled())
          log.debug("deleting new file mon status file: " + newPpsf);
        // delete new poll status file (we didn't complete with success)
        getAdapter().getStatus().removeProperty("fmStatFileName.new");
        if (newPpsf != null && newPpsf.exists())
          newPpsf.delete();
      }
    }
  }

  /**
   * Does nothing and returns an empty collection.
   */
  public Collection checkForRetiring() throws NativeSystemWrapperException
  {
    // there is no concept of retiring in file system polling
    return new HashSet();
  }

  /**
   * Rebuilds the ERM data for one directory entry by loading its contributors as a Repository or
   * as a List of object sets, mapping them into dstOs and clearing the source again. Unlike
   * getInfoObjects, it builds a new mapper on every call.
   */
  public void getERMObject(InformationObjectEntry ioe, ObjectSet dstOs)
      throws NativeSystemWrapperException
  {
    Repository srcRep = null;
    List srcOsLst = null;

    try {
      if (isSrcDataLateBound()) {
	// The cast relies on loadContributors returning a Repository in late-bound mode and a List
	// otherwise.
	srcRep = (Repository)loadContributors(ioe);
      } else {
	srcOsLst = (List)loadContributors(ioe);
      }

      // process info objects (map)
      log.info("starting data mapping...");

      Class mapperClass = 
	  isSrcDataLateBound() ? getMapperClass(srcRep) : getMapperClass(srcOsLst);
      String mapperClassName = mapperClass.getName();
      if (log.isDebugEnabled())
	log.debug("mapper class is " + mapperClassName);
      // The resolved class must match the binding mode, the same check that getInfoObjects
      // applies.
      if (isSrcDataLateBound()) {
	if (!PlugableRep2OsMapper.class.isAssignableFrom(mapperClass)) {
	  String msg =
	      "class " + mapperClassName + " is not subtype of " +
	      PlugableRep2OsMapper.class.getName() + " ... skipping";
	  log.error(msg);
	  throw new NativeSystemWrapperException(msg);
	}
      } else {
	if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
	  String msg =
	      "class " + mapperClassName + " is not subtype of " +
	      PlugableOs2OsMapper.class.getName() + " ... skipping";
	  log.error(msg);
	  throw new NativeSystemWrapperException(msg);
	}
      }
      PlugableMapperI mapper = null;
      try {
	Class[] argTypes;
	if (isSrcDataLateBound()) {
	  argTypes = new Class[]{Repository.class, String.class,
	      String.class, TimeStamp.class, Map.class};
	} else {
	  argTypes = new Class[]{List.class, String.class,
	      String.class, TimeStamp.class, Map.class};
	}
	Constructor ctor = mapperClass.getDeclaredConstructor(argTypes);
	Map context = new HashMap();
	// Only the adapter and the requested entry go into the context here; no directory or project
	// is passed.
	context.put("org.bradetia.adapter.Adapter", getAdapter());
	context.put("org.bradetia.directory.schema.InformationObjectEntry", ioe);
	Object[] args;
	if (isSrcDataLateBound()) {
	  // Uses the no-argument TimeStamp instead of a file's modification time, since no single file
	  // is involved.
	  args = new Object[]{srcRep, getAdapter().getRCID(),
							  getAdapter().getDefaultUserId(), new TimeStamp(), context};
	} else {
	  args = new Object[]{srcOsLst, getAdapter().getRCID(),
							  getAdapter().getDefaultUserId(), new TimeStamp(), context};
	}
	mapper = (PlugableMapperI)ctor.newInstance(args);
      }
      catch (NoSuchMethodException nsme) {
	String msg = "class " + mapperClassName + " has no default " +
	    "constructor ... giving up";
	log.error(msg);
	throw new NativeSystemWrapperException(msg, nsme);
      }
      catch (InstantiationException ie) {
	String msg = "class " + mapperClassName + " is abstract and " +
	    "cannot be instantiated ... givin up";
	log.error(msg);
	throw new NativeSystemWrapperException(msg, ie);
      }
      catch (IllegalAccessException iae) {
	String msg = "class " + mapperClassName + " has no public " +
	    "default constructor ... giving up";
	log.error(msg);
	throw new NativeSystemWrapperException(msg, iae);
      }
      catch (InvocationTargetException ite) {
	String msg = "exception thrown from constructor of class " +
	    mapperClassName + " ... giving up";
	log.error(msg);
	throw new NativeSystemWrapperException(msg, ite);
      }

      try {
	if (log.isDebugEnabled())
	  log.debug("mapping ...");
	// Uses the single-argument map form, which fills only dstOs and produces no event list.
	mapper.map(dstOs);
	if (log.isDebugEnabled())
	  log.debug("MAPPING DONE.");
      }
      catch (Exception e) {
	log.error(e.getMessage(), e);
	throw new NativeSystemWrapperException(e.getMessage(), e);
      }
    }
    finally {
      // Source data is cleared whether or not mapping succeeded. Object sets are removed but left
      // in the local list, which is discarded when the method returns.
      if (isSrcDataLateBound()) {
	if (srcRep != null) {
          Iterator srcDsIter = srcRep.getDatasets().iterator();
          while (srcDsIter.hasNext()) {
            Dataset srcDs = (Dataset)srcDsIter.next();
            if (log.isDebugEnabled()) {
              log.debug("   removing source dataset " + srcDs.getId() +
                  " ...");
            }
            try { srcRep.removeDataset(srcDs); }
            catch (RepositoryException re) {
              log.error(re.getMessage(), re);
            }
          }
        }
      } else if (srcOsLst != null) {
	for (Iterator srcOsIter = srcOsLst.iterator();
	     srcOsIter.hasNext();) {
	  ObjectSet srcOs = (ObjectSet)srcOsIter.next();
	  if (log.isDebugEnabled()) {
	    log.debug("   removing source object set " + srcOs.getRCID() +
		      " ...");
	  }
	  srcOs.remove();
	}
      }
    }
  }

/**
 * Determines the mapper class for the current set of data to be mapped.
 *
 * <p>The method is invoked for each set of source data that is read for
 * processing. If the configured mapper class is abstract, the specific
 * mapper class is derived from the schema id found in the source data.
 *
 * @param src the source repository or the list of source object sets.
 * @return the mapper class for the current set of data.
 */
  private Class getMapperClass(Object src) throws NativeSystemWrapperException {
    // Validates src: a non-empty Repository in late-bound mode, or a non-empty List whose every
    // element is an ObjectSet. Then it loads the configured mapper class and, if that class is
    // abstract, narrows it to a concrete class named after the data's schema id.
    Repository srcRep = null;
    List srcOsLst = null;
    // In late-bound mode a Repository is accepted here; a List is accepted by the next branch in
    // either mode.
    if (isSrcDataLateBound() && (src instanceof Repository)) {
      srcRep = (Repository)src;
      if (srcRep.getDatasets().isEmpty()) {
	throw new NativeSystemWrapperException("source repository must not be empty");
      }
    } else if (src instanceof List) {
      srcOsLst = (List)src;
      if (srcOsLst.isEmpty()) {
	throw new NativeSystemWrapperException("source object set list must not be empty");
      }
      for (Iterator srcOsLstIter = srcOsLst.iterator();
	   srcOsLstIter.hasNext();) {
	Object obj = srcOsLstIter.next();
	// A single non-ObjectSet element rejects the whole list, before any class is loaded.
	if (!(obj instanceof ObjectSet)) {
	  throw new NativeSystemWrapperException("illegal element of class " +
						 obj.getClass().getName() +
						 " in object set list");
	}
      }
    } else {
      throw new NativeSystemWrapperException("src must be either of type Repository or List");
    }

    if (log.isDebugEnabled())
	log.debug("   getting mapper class name ...");
    // class name
    Class mc = null;
    // Same class choice as isSrcDataLateBound: the Null mapper when mcn is null, otherwise the
    // named class.
    if (mcn == null)
    {
      log.info("no mapper class given, assuming direct TGEB input");
      String nullMcn = PlugableOs2OsMapper.Null.class.getName();
      if (log.isDebugEnabled())
      {
        log.debug("   mapper class name is " + nullMcn + ", loading class " +
            "...");
      }
      try
      {
        mc = Class.forName(nullMcn);
      }
      catch ( ClassNotFoundException cnfe )
      {
        String msg = "could not find class " + nullMcn + " ... giving up";
        log.error(msg);
        throw new NativeSystemWrapperException(msg);
      }
    }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("   mapper class name is " + mcn + ", loading class " +
            "...");
      }
      try
      {
        mc = Class.forName(mcn);
      }
      catch ( ClassNotFoundException cnfe )
      {
        String msg = "could not find class " + mcn + " ... giving up";
        log.error(msg);
        throw new NativeSystemWrapperException(msg);
      }
    }
    if (log.isDebugEnabled())
      log.debug("   checking if mapper class is abstract ...");
    // A concrete configured mapper is returned as it is; only an abstract one triggers the schema
    // lookup below.
    if (Modifier.isAbstract(mc.getModifiers())) {
      if (log.isDebugEnabled()) {
	log.debug("   mapper class " + mc.getName() +
		  " is abstract, need to load specific mapper class ...");
      }
      String schemaId = null;
      if (isSrcDataLateBound()) {
        // Each dataset must carry an inforef with a schema and a schema id, and all datasets must
        // agree, so two schemas in one file cause an exception instead of a guessed mapper.
        for (
	  Iterator srcDsIter = srcRep.getDatasets().iterator();
          srcDsIter.hasNext();)
        {
          // get schema id ...
          Dataset srcDs = (Dataset)srcDsIter.next();
          if (log.isDebugEnabled())
	    log.debug("   getting schema id from source dataset " + srcDs.getId() + " ...");
          Inforef infoRef = srcDs.getInforef();
          if (infoRef == null)
	  {
	    String msg = "no inforef in dataset " + srcDs.getId();
	    log.error(msg);
	    throw new NativeSystemWrapperException(msg);
	  }
          Schema schema = infoRef.getSchema();
          if (schema == null)
	  {
	    String msg = "no schema in inforef of dataset " + srcDs.getId();
	    log.error(msg);
	    throw new NativeSystemWrapperException(msg);
	  }
          String newSchemaId = schema.getSchemaId();
          if (newSchemaId == null)
	  {
	    String msg = "no schema id in inforef of dataset " + srcDs.getId();
	    log.error(msg);
	    throw new NativeSystemWrapperException(msg);
	  }
          // Compared with the id of the previous dataset, e.g. ids "a" then "b" throw, while "a"
          // then "a" continue.
          if (schemaId != null && !newSchemaId.equals(schemaId))
          {
            String msg = "datasets for at least two different schemas in " +
                "repository (" + schemaId + ", " + newSchemaId + ") - " +
                "cannot uniquely identify schema id";
            log.error(msg);
            throw new NativeSystemWrapperException(msg);
          }
          schemaId = newSchemaId;
        }
        if (log.isDebugEnabled())
        {
          log.debug("   schema id is " + schemaId + ", creating name of " +
              "specific mapper class ...");
        }
      } else {
	for (
	     Iterator srcOsIter = srcOsLst.iterator();
	     srcOsIter.hasNext();)
	{
	  // get schema id ...
	  ObjectSet srcOs = (ObjectSet)srcOsIter.next();
	  if (log.isDebugEnabled())
	    log.debug("   getting schema id from source object set " + srcOs.getRCID() + " ...");
	  // For early-bound data the schema id is the package name of each ObjectInstance's class, and
	  // every instance in every object set must share it.
	  Collection objExtent = srcOs.getExtent(ObjectInstance.class);
	  Iterator objIter = objExtent.iterator();
	  while (objIter.hasNext()) {
	    String newSchemaId = objIter.next().getClass().getPackage().getName();
	    if (schemaId != null && !newSchemaId.equals(schemaId))
	    {
	      String msg = "objects for at least two different schemas in " +
		"object set list (" + schemaId + ", " + newSchemaId + ") - " +
		"cannot uniquely identify schema id";
	      log.error(msg);
	      throw new NativeSystemWrapperException(msg);
	    }
	    schemaId = newSchemaId;
	  }
	}
      }
      // Reached with null when the source holds no datasets or no object instances, so an abstract
      // mapper cannot be narrowed.
      if (schemaId == null) {
        String msg = "no schema id found in source data";
        log.error(msg);
        throw new NativeSystemWrapperException(msg);
      }
      // strip the binding package prefix from the schema id
      if (schemaId.startsWith("org.bradetia.binding.")) {
	// 21 is the length of "org.bradetia.binding.", so a schema id "org.bradetia.binding.foo"
	// becomes "foo". Ids without that prefix are kept as they are.
	schemaId = schemaId.substring(21);
      }
      // Only the first character is upper-cased for the class name, while the package segment
      // keeps the schema id unchanged.
      String locMCNPrfx = schemaId;
      locMCNPrfx = locMCNPrfx.substring(0, 1).toUpperCase() +
          locMCNPrfx.substring(1);
      StringBuilder trueMcnBuf = new StringBuilder();
      // the specific mapper class lives in a sub-package of the abstract
      // mapper class, named after the schema id
      trueMcnBuf.append(mc.getPackage().getName());
      trueMcnBuf.append(".").append(schemaId);
      trueMcnBuf.append(".").append(locMCNPrfx);
      trueMcnBuf.append("2ErmMapper");
      // For an abstract mapper in package "p.m" and schema id "org.bradetia.binding.foo", the
      // prefix is stripped to "foo" and the result is "p.m.foo.Foo2ErmMapper".
      String trueMcn = trueMcnBuf.toString();
      if (log.isDebugEnabled())
      {
        log.debug("   specific mapper class name is " + trueMcn +
            ", loading ...");
      }

      // A missing concrete class is fatal for the current file or object; no fallback to the
      // abstract class is tried.
      try { mc = Class.forName(trueMcn); }
      catch(ClassNotFoundException cnfe) {
        String msg = "could not find class " + trueMcn + " ... giving up";
	log.error(msg);
        throw new NativeSystemWrapperException(msg);
      }
    }
    return mc;
  }

  /**
   * Runs a single poll from the command line: it parses options, starts the wrapper with a
   * PublisherBase.Null, maps into a fresh replica object set and prints or writes the results.
   * With --erm, it also rebuilds each mapped information object through getERMObject.
   */
  public static void main(String[] args) throws IOException {
    LoggingSystem.setUp();
    CmdLine cmdLine = new CmdLine(args);
    CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
    // parameters
    String repurl = clog.findOptByLongName("repurl").getValue();
    String fscn = clog.findOptByLongName("fscn").getValue();
    String mcn = clog.findOptByLongName("mcn").getValue();
    String progress =
      clog.findOptByLongName("progress").isGiven() ?
      clog.findOptByLongName("progress").getValue() : null;
    // The erm flag decides between printing the mapped object sets and writing one ERM XML file
    // per information object.
    boolean erm = clog.findOptByLongName("erm").isGiven();
    NativeSystemWrapperImport w = null;
    try {
      w = new FileWrapperImport(repurl, fscn, mcn);
    }
    catch(MalformedURLException mue) {
      log.error("when instantiating file wrapper: " + mue.getMessage());
      throw new AdapterException("when instantiating file wrapper", mue);
    }
    // Startup must succeed before polling, because getInfoObjects uses the lock and monitor set up
    // during startup.
    try { w.startup(new PublisherBase.Null(true, w)); }
    catch(NativeSystemWrapperException nswe) {
      log.error("when starting native system wrapper: " + nswe.getMessage());
      throw new AdapterException("when starting native system wrapper", nswe);
    }
    // One registry serves both the poll's destination set and the per-object ERM sets created
    // below.
    ObjectSetRegistry osr = ObjectSetRegistry.getInstance(
	"FileWrapperImport_main "+
	Instant.now());
    ObjectSet dstOs = null;
    try { 
      dstOs = osr.getInstance("TGEB", "erm_", ObjectSet.OpMode.REPLICA, 
	  ObjectSet.VersioningModel.DEFAULT, null); 
    } 
    catch (IOException ioe) {
      log.error("when creating object set: " + ioe.getMessage());
      throw new AdapterException("when creating object set", ioe);
    }
    Map dstOsMap = new HashMap();
    List ioAndEventList = new ArrayList();
    // A null directory means the mapper context gets no InformationDirectory and no project.
    try { w.getInfoObjects(null, dstOs, dstOsMap, ioAndEventList); }
    catch(NativeSystemWrapperException nswe) {
      log.error(nswe.getMessage(), nswe);
      throw new AdapterException("wrapper reported error", nswe);
    }
    if (!erm) {
      System.out.println("DST_OS:");
      dstOs.save(System.out);
    }
    // Events are only logged; information objects are either exported or printed; any other result
    // type is logged as invalid and skipped.
    for (Iterator objIter = ioAndEventList.iterator(); objIter.hasNext();) {
      Object result = objIter.next();
      if (result instanceof Event) {
	Event event = (Event) result;
	log.info("EVENT: " + event.getPOID() + "\n" + event);
      } else if (result instanceof InformationObject) {
	InformationObject io = (InformationObject) result;
	if (erm) {
	  log.info("INFO OBJECT: " + io.getPOID());
	  InformationObjectEntry ioe = new DummyInformationObjectEntry(io);
	  // The file name is derived from the object's full POID through FileNameMapper and gets
	  // ".xml"; the relative path puts it in the working directory.
	  String fileName = FileNameMapper.string2file(ioe.getPOID().getFullID()) + ".xml";
	  File ermXmlFile = new File(fileName);
	  FileOutputStream ermXmlOut = null;
	  ObjectSet dstErmOs = null;
	  try {
	    ermXmlFile.createNewFile();
	    ermXmlOut = new FileOutputStream(ermXmlFile);
	    dstErmOs = 
	      osr.getInstance("TGEB", "erm_", ObjectSet.OpMode.REPLICA,
		ObjectSet.VersioningModel.DEFAULT, null);
	    w.getERMObject(ioe, dstErmOs);
	    dstErmOs.save(ermXmlOut);
	    ermXmlOut.close();
	  }
	  catch(IOException ioex) {
	    log.error(ioex.getMessage(), ioex);
	    log.fatal("***** EXECUTING System.exit() *****");
	    // Any I/O or wrapper failure during export ends the whole process with status -1, skipping
	    // shutdown.
	    System.exit(-1);
	  }
	  catch(NativeSystemWrapperException nswe) {
	    log.error(nswe.getMessage(), nswe);
	    log.fatal("***** EXECUTING System.exit() *****");
	    System.exit(-1);
	  }
	  // Each per-object ERM set is removed after saving, so the next object starts from a fresh
	  // set.
	  dstErmOs.remove();
	} else {
	  System.out.println("OS " + ((EarlyBoundObject) io).getObjectSet().getRCID());
	  ((EarlyBoundObject) io).getObjectSet().save(System.out);
	  System.out.println("\n\n\n");
	}
      } else {
	log.error("INVALID ENTRY OF TYPE " + result.getClass().getName());
      }
    }
    // A shutdown failure is only logged, since the results have already been written.
    try { w.shutdown(); } 
    catch(NativeSystemWrapperException nswe) { 
      log.error(nswe.getMessage(), nswe); 
    }
  }

  /**
   * Always throws UnsupportedOperationException; objects in the file repository cannot be removed
   * through this wrapper.
   */
  public void removeNativeObjects(Collection nativeObjects) throws NativeSystemWrapperException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Always throws UnsupportedOperationException; file changes are found through the directory
   * monitor in getInfoObjects.
   */
  public Collection getNativeObjects() throws NativeSystemWrapperException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Always throws UnsupportedOperationException; polling runs through getInfoObjects, which does
   * not call this method.
   */
  protected void getInfoObjectsImpl(Collection nativeObjects, 
      InformationDirectory infoDir, ObjectSet dstOs, 
      Map dstOsMap, List ioAndEventList) throws NativeSystemWrapperException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  static class CmdLine extends org.bradetia.util.system.CmdLine {

    /**
     * repurl is the only required option; fscn, mcn and progress each take one argument, and erm
     * is a flag without an argument.
     */
    private static final Opt[] opts = {
      new Opt("repurl", 'r', OptType.REQ_OPT, ArgType.REQ_ARG, 
              "URL", "file repository URL"),
      new Opt("fscn", 'f', OptType.OPT_OPT, ArgType.REQ_ARG, 
	      "class", "qualified class name of file sorter"),
      new Opt("mcn", 'm', OptType.OPT_OPT, ArgType.REQ_ARG,
              "class", "qualified class name of mapper"),
      new Opt("progress", OptType.OPT_OPT, ArgType.REQ_ARG,
              "class,title,prefix", "qualified class name, title and prefix of progress indicator"),
      new Opt("erm", OptType.OPT_OPT, ArgType.NO_ARG, null,
              "simulate object retrieval")
    };

    /**
     * All options belong to one group, which main selects through getMatchingOptGroup.
     */
    private static final OptGroup[] groups = {
      new OptGroup("options", opts)
    };

    CmdLine(String[] argv) {
      super("java " + Publisher.class.getName(), argv, groups, "BLUBLU", "BLABLA");
    }
  }

}
