/*
 * Imports data from a JEB object set named by a URL and turns it into a destination object set
 * through a mapper class that is loaded by name and built by reflection. getInfoObjects loads the
 * source set from the object set registry, and getERMObject gets its sources from
 * loadContributors. Both then ask getMapperClass for the class, call its five-argument constructor
 * and run map, and a finally block removes every source set. The target URL and mapper class name
 * are fixed at construction and shared by all calls. main drives one import from the command line
 * and prints or saves the results.
 */
package org.bradetia.adapter.jebp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.bradetia.adapter.DummyInformationObjectEntry;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperImport;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.logging.LoggingSystem;

/**
 * Wrapper whose only instance state is the target URL and the mapper class name, both set by the
 * constructor. The startup, shutdown and transaction hooks are empty, and the native-object
 * methods throw UnsupportedOperationException.
 */
public class JEBProviderWrapperImport extends NativeSystemWrapperImport {

   private static final Logger log = Logger.getLogger(JEBProviderWrapperImport.class);

   /**
    * The revision keyword string is passed through AdapterAccessPointBase.extractRevision, and the
    * result is what getApplicationRevision reports.
    */
   static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 003bbd9709d5 $");

   static final String APPLICATION = "JEBProviderWrapperImport";
   static final String APPLICATIONREVISION = REVISION;
   static final String NAME = "Parametric JEB Provider Wrapper for Import";

   /**
    * Creates a new JEBProviderWrapperImport object.
    * 
    * @param url URL defining the import object set
    * @param mcn Qualified name of mapper class
    */
   public JEBProviderWrapperImport(final String url, final String mcn)
	throws MalformedURLException {
      // new URL throws MalformedURLException for a string it cannot parse, so no wrapper is built
      // with an unusable target. mcn may be null, which getMapperClass treats as a request for the
      // Null mapper.
      this.targetURL = new URL(url);
      this.mcn = mcn;
   }

   protected void startupCustomized()  throws NativeSystemWrapperException {
   }

   protected void shutdownCustomized()  throws NativeSystemWrapperException {

   }


   /**
    * Returns the application.
    *
    * @return the application
    */
   public String getApplication() {
      // The mapper class name is appended, so "a.b.M" gives "JEBProviderWrapperImport_a.b.M". A
      // null mcn is concatenated as the text "null".
      return APPLICATION + "_" + mcn;
   }

   /**
    * Returns the application revision.
    *
    * @return the application revision
    */
   public String getApplicationRevision() {
      return APPLICATIONREVISION;
   }

   /**
    * Returns the target.
    *
    * @return the target
    */
   public String getTarget() {
      return this.targetURL.toString();
   }

   /**
    * Returns the name.
    *
    * @return the name
    */
   public String getName() {
      return NAME;
   }

   protected boolean isSrcDataLateBound()  throws NativeSystemWrapperException {
	return false;
   }
   protected void initiateTransactionCustomized()  throws NativeSystemWrapperException {
   }

   protected void terminateTransactionCustomized() throws NativeSystemWrapperException {
   }


   /**
    * Performs one full import pass: record the poll time, load the source set, resolve and build
    * the mapper, then map. map receives the caller's ioAndEventList, dstOs and dstOsMap, and what
    * it adds to them is up to the mapper class. Any failure is raised as
    * NativeSystemWrapperException after logging.
    */
   public void getInfoObjects(final InformationDirectory infoDir, final ObjectSet dstOs, final Map dstOsMap, final List ioAndEventList)
	throws NativeSystemWrapperException {

      List srcOsLst = null;
      srcOsLst = new ArrayList();

      try {

	 getAdapter().getStatus().getLastPoll();
      	 // The last-poll time is set before loading starts, so it records this attempt even when
      	 // loading or mapping fails later.
      	 Date thisPoll = new Date();
      	 getAdapter().getStatus().setLastPoll(thisPoll);
	 PlugableMapperI mapper = null;
	 if (log.isDebugEnabled()) log.debug("getting data ...");

        if (log.isDebugEnabled()) log.debug("loading object set ...");
	ObjectSet srcOs = null;
        try {
            // A system property selects the binding implementation, and "TGEB" is used when it is
            // unset.
            String jebImplName = System.getProperty("org.bradetia.adapter.import.binding", "TGEB");
            // The registry name carries the current Instant. The source set is put into srcOsLst
            // as soon as it exists, so the finally block can remove it.
            srcOs = ObjectSetRegistry.getInstance(APPLICATION + " " + Instant.now()).getInstance(jebImplName, targetURL, ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
	    srcOsLst.add(srcOs);
	} catch (Exception e) {
            log.error(e.getMessage());
            // A load failure is logged and rethrown as NativeSystemWrapperException, and the
            // finally block still runs.
            throw new NativeSystemWrapperException(e.getMessage(), e);
	}

	// Checks that the list is non-empty and holds only ObjectSets, then returns the configured
	// mapper class or its schema-specific subclass.
	Class mapperClass = getMapperClass(srcOsLst);
	String mapperClassName = mapperClass.getName();
	if (log.isDebugEnabled()) log.debug("mapper class is " + mapperClassName);

        if ((mapper != null) &&
            (mapper.getClass() == mapperClass)) {
            /**
             * no need to re-create mapper object for incremental imports
             */
        }
        else if (PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
            try {
		// The mapper class must declare a constructor with exactly these five parameter types in
		// this order. getDeclaredConstructor also finds a non-public one, in which case
		// newInstance may raise IllegalAccessException.
		Class argTypes[] = new Class[] { List.class, String.class, String.class, TimeStamp.class, Map.class };
                Constructor ctor = mapperClass.getDeclaredConstructor(argTypes);

                // Context keys are fully qualified class names. The directory and project entries
                // are added only for a non-null infoDir (main passes null), while the adapter is
                // always present.
                Map context = new HashMap();
                if (infoDir != null) {
		    context.put("org.bradetia.directory.InformationDirectory", infoDir);
		    context.put("org.bradetia.directory.schema.Project", infoDir.getProjectByName(getAdapter().getProjectName()));
	        }
                context.put("org.bradetia.adapter.Adapter", getAdapter());

                // Argument order matches argTypes. The mapper receives srcOsLst itself, and the
                // finally block empties that list after mapping.
                Object args[] = new Object[] { srcOsLst, getAdapter().getRCID(),
          					       getAdapter().getDefaultUserId(),
          					       new TimeStamp(), context};

                mapper = (PlugableMapperI) ctor.newInstance(args);
            }
            catch(NoSuchMethodException nsme) {
                String msg = "class " + mapperClassName + " has no default constructor ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg, nsme);
            }
            catch(InstantiationException ie) {
                String msg = "class " + mapperClassName + " is abstract and cannot be instantiated ... givin up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg, ie);
            }
            catch(IllegalAccessException iae) {
                String msg = "class " + mapperClassName + " has no public default constructor ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg, iae);
            }
            catch(InvocationTargetException ite) {
                String msg = "exception thrown from constructor of class " + mapperClassName + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg, ite);
            }
	}
	else {
            // A class outside the PlugableOs2OsMapper hierarchy aborts the import before anything
            // is mapped.
            String msg = "class " + mapperClassName + " is not subtype of " +
                PlugableOs2OsMapper.class.getName() + " ... skipping";
            log.error(msg);
            throw new NativeSystemWrapperException(msg);
        }

	try {
	    if (log.isDebugEnabled()) log.debug("mapping ...");
	    mapper.map(ioAndEventList, dstOs, dstOsMap);
	    if (log.isDebugEnabled()) log.debug("MAPPING DONE.");
	}
	catch (Exception e) {
	    // Any exception from map is logged with its stack trace and wrapped, so callers only see
	    // NativeSystemWrapperException.
	    log.error(e.getMessage(), e);
	    throw new NativeSystemWrapperException(e.getMessage(), e);
	}
      }
      finally {
         if (srcOsLst != null) {
            Iterator srcOsIter = srcOsLst.iterator();
            while (srcOsIter.hasNext()) {
               ObjectSet srcOs = (ObjectSet) srcOsIter.next();

               if (log.isDebugEnabled()) log.debug("   removing source object set " + srcOs.getRCID() + " ...");
               // Each set is removed from the list before removal is attempted on it, so the list
               // is empty when the loop ends.
               srcOsIter.remove();

               try {
                  // Only NoSuchMethodError is caught, which covers a provider whose binding lacks
                  // remove. Any other throwable from remove leaves the finally block and stops the
                  // loop.
                  srcOs.remove();
               }
               catch(NoSuchMethodError nsme) {
                  log.info("object set removal not supported by this provider");
               }
            }
         }
      }
   }



   /**
    * A fresh empty set is returned on every call, so this wrapper never reports objects for
    * retiring.
    */
   public Collection checkForRetiring() throws NativeSystemWrapperException {
       Collection retiringObjects = new HashSet();
       return retiringObjects;
   }

   /**
    * Maps the sources behind one information object entry into dstOs. The mapper context holds the
    * adapter and the entry rather than the directory and project, and the one-argument map(dstOs)
    * is used. If loadContributors throws, srcOsLst stays null and the finally block skips cleanup.
    */
   public void getERMObject(final InformationObjectEntry ioe, final ObjectSet dstOs)
         throws NativeSystemWrapperException {


      List srcOsLst = null;
      try {
	 srcOsLst = (List) loadContributors(ioe);
	 
	 log.info("starting data mapping...");
	 
	 Class mapperClass = getMapperClass(srcOsLst);
	 String mapperClassName = mapperClass.getName();
	 if (log.isDebugEnabled()) log.debug("mapper class is " + mapperClassName);
	 
	 // Here the subtype check comes before the constructor lookup. Either way, a class outside the
	 // hierarchy ends in NativeSystemWrapperException.
	 if (PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
	    PlugableMapperI mapper = null;
	    try {
               Class argTypes[] = null;
               argTypes = new Class[] { List.class, String.class, String.class, TimeStamp.class, Map.class};
	       Constructor ctor = mapperClass.getDeclaredConstructor(argTypes);

	       Map context = new HashMap();
	       context.put("org.bradetia.adapter.Adapter", getAdapter());
	       context.put("org.bradetia.directory.schema.InformationObjectEntry", ioe);

               Object args[] = new Object[] { srcOsLst, getAdapter().getRCID(),
                                               getAdapter().getDefaultUserId(),
                                               new TimeStamp(), context
               };

               mapper = (PlugableMapperI) ctor.newInstance(args);
           }
	    catch(NoSuchMethodException nsme) {
               String msg = "class " + mapperClassName + " has no default constructor ... giving up";
               log.error(msg);
               throw new NativeSystemWrapperException(msg, nsme);
            }
            catch(InstantiationException ie) {
               String msg = "class " + mapperClassName + " is abstract and cannot be instantiated ... givin up";
               log.error(msg);
               throw new NativeSystemWrapperException(msg, ie);
            }
            catch(IllegalAccessException iae) {
               String msg = "class " + mapperClassName + " has no public default constructor ... giving up";
               log.error(msg);
               throw new NativeSystemWrapperException(msg, iae);
            }
            catch(InvocationTargetException ite) {
               String msg = "exception thrown from constructor of class " + mapperClassName + " ... giving up";
               log.error(msg);
               throw new NativeSystemWrapperException(msg, ite);
            }
	    try {
	       if (log.isDebugEnabled()) log.debug("mapping ...");
               // Only the destination set is passed. The sources reach the mapper through its
               // constructor.
               mapper.map(dstOs);
               if (log.isDebugEnabled()) log.debug("MAPPING DONE.");
            }
            catch (Exception e) {
               log.error(e.getMessage(), e);
               throw new NativeSystemWrapperException(e.getMessage(), e);
            }
	 }
	 else {
            String msg = "class " + mapperClassName + " is not subtype of " +
                PlugableOs2OsMapper.class.getName() + " ... skipping";
            log.error(msg);
            throw new NativeSystemWrapperException(msg);
      }
    }
	      
    finally {
        if (srcOsLst != null) {
            Iterator srcOsIter = srcOsLst.iterator();
            while (srcOsIter.hasNext()) {
                ObjectSet srcOs = (ObjectSet) srcOsIter.next();

                // Unlike getInfoObjects, this loop leaves the entries in srcOsLst and only calls
                // remove on each set.
                if (log.isDebugEnabled()) log.debug("   removing source object set " + srcOs.getRCID() + " ...");

                try {
                    srcOs.remove();
                }
                catch(NoSuchMethodError nsme) {
                    log.info("object set removal not supported by this provider");
                }
            }
        }
    }
   }



   /**
    * Resolves the mapper class in three steps: validate the list, load mcn (or the Null mapper
    * when mcn is null), then, if that class is abstract, derive a concrete class name from the
    * schema of the source objects. The parameter is typed Object and cast to List.
    */
   private Class getMapperClass(final Object src) throws NativeSystemWrapperException {

	List srcOsLst = (List) src;

	// Rejecting an empty list first means the abstract-class lookup below always has at least one
	// set to scan.
	if (srcOsLst.isEmpty()) {
            throw new NativeSystemWrapperException("source object set list must not be empty");
	}

	Iterator srcOsLstIter = srcOsLst.iterator();
      	while (srcOsLstIter.hasNext()) {
            Object obj = srcOsLstIter.next();

            // Every element must be an ObjectSet, because later loops cast each one without
            // checking.
            if (!(obj instanceof ObjectSet)) {
              throw new NativeSystemWrapperException("illegal element of class " + obj.getClass().getName() + " in object set list");
            }
      	}

      	if (log.isDebugEnabled()) log.debug("   getting mapper class name ...");
      	Class mc = null;
        // A null mcn selects PlugableOs2OsMapper.Null.
        if (mcn == null) {
            log.info("no mapper class given, assuming direct TGEB input");
            String nullMcn = PlugableOs2OsMapper.Null.class.getName();
            if (log.isDebugEnabled()) log.debug("   mapper class name is " + nullMcn + ", loading class ...");
            try {
                mc = Class.forName(nullMcn);
            }
            catch(ClassNotFoundException cnfe) {
                String msg = "could not find class " + nullMcn + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
            }
        }
        else {
            if (log.isDebugEnabled()) log.debug("   mapper class name is " + mcn + ", loading class ...");
            try {
                mc = Class.forName(mcn);
            }
            catch(ClassNotFoundException cnfe) {
                String msg = "could not find class " + mcn + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
            }
        }

	if (log.isDebugEnabled()) log.debug("   checking if mapper class is abstract ...");
        // An abstract class cannot be built by the callers, so its package is used as the base for
        // a schema-specific subclass.
        if (Modifier.isAbstract(mc.getModifiers())) {
            if (log.isDebugEnabled())
               log.debug("   mapper class " + mc.getName() + " is abstract, need to load specific mapper class ...");

            String schemaId = null;

            Iterator srcOsIter = srcOsLst.iterator();
            while (srcOsIter.hasNext()) {
                ObjectSet srcOs = (ObjectSet) srcOsIter.next();

      		if (log.isDebugEnabled())
                    log.debug("   getting schema id from source object set " + srcOs.getRCID() + " ...");

                // The schema id is the package of each ObjectInstance across all source sets.
                // Mixing packages such as org.bradetia.binding.foo and org.bradetia.binding.bar
                // throws at the first mismatch.
                Iterator objIter = srcOs.getExtent(ObjectInstance.class).iterator();
      		while (objIter.hasNext()) {
                    Object obj = objIter.next();
                    String newSchemaId = obj.getClass().getPackage().getName();

                    if ((schemaId != null) && !newSchemaId.equals(schemaId)) {
                        String msg = "objects for at least two different schemas in object set list (" +
                           schemaId + ", " + newSchemaId + ") - cannot uniquely identify schema id";
                        log.error(msg);
                        throw new NativeSystemWrapperException(msg);
                    }

                    schemaId = newSchemaId;
                }
      	    }
            // Binding packages drop the 21-character prefix "org.bradetia.binding.", so
            // "org.bradetia.binding.foo" becomes "foo". If no ObjectInstance was found, schemaId
            // is still null here and the call fails.
            if (schemaId == null) {
                String msg = "no objects in object set list - cannot identify schema id";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
            }
            if (schemaId.startsWith("org.bradetia.binding.")) schemaId = schemaId.substring(21);

            String locMCNPrfx = schemaId;
            // Only the first character is upper-cased, so "fooBar" becomes "FooBar".
            locMCNPrfx = locMCNPrfx.substring(0,1).toUpperCase() + locMCNPrfx.substring(1);

            // The class name is built as abstract-class package, then schema id, then the
            // capitalised id plus "2ErmMapper". With package "p.q" and schema id "foo" this gives
            // "p.q.foo.Foo2ErmMapper".
            StringBuilder trueMcnBuf = new StringBuilder();
      	    trueMcnBuf.append(mc.getPackage().getName());
      	    trueMcnBuf.append(".").append(schemaId);
      	    trueMcnBuf.append(".").append(locMCNPrfx);
      	    trueMcnBuf.append("2ErmMapper");
      	    String trueMcn = trueMcnBuf.toString();

      	    if (log.isDebugEnabled()) log.debug("   specific mapper class name is " + trueMcn + ", loading ...");
      	    try {
                  // The resolved class is returned without a further abstract check. The callers'
                  // PlugableOs2OsMapper check and constructor lookup apply to it.
                  mc = Class.forName(trueMcn);
      	    }
            catch(ClassNotFoundException cnfe) {
                String msg = "could not find class " + trueMcn + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
      	    }
   	}
        return mc;
   }

   /**
    * Command-line driver. It parses options, starts the wrapper with a PublisherBase.Null
    * publisher, creates a TGEB replica destination set and runs getInfoObjects with no directory.
    * Without --erm it prints the destination set and each object's own set to stdout. With --erm
    * it writes each information object's ERM mapping to an XML file.
    */
   public static void main(final String argv[]) throws IOException, NativeSystemWrapperException {

      LoggingSystem.setUp();
      CmdLine cmdLine = new CmdLine(argv);
      org.bradetia.util.system.CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
      // In the option table below, url is required and mcn is optional.
      String url = clog.findOptByLongName("url").getValue();
      String mcn = clog.findOptByLongName("mcn").getValue();

      String progress = null;

      if (clog.findOptByLongName("progress").isGiven()) progress = clog.findOptByLongName("progress").getValue();

      boolean erm = false;

      if (clog.findOptByLongName("erm").isGiven()) erm = true;

      NativeSystemWrapperImport w = null;

      w = new JEBProviderWrapperImport(url, mcn);
      w.startup(new PublisherBase.Null(true, w));

      ObjectSetRegistry osr;
      ObjectSet dstOs;
      osr = ObjectSetRegistry.getInstance("JEBProviderWrapperImport_main " + Instant.now());

      dstOs = null;
      try {
          // If creating the destination set raises IOException, the error is logged and the
          // process exits with -1 before any import runs.
          dstOs = osr.getInstance("TGEB", "erm_", ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
      }
      catch(IOException ioe) {
          log.error("when creating object set: " + ioe.getMessage());
          System.exit(-1);
      }

      Map dstOsMap = new HashMap();

      List ioAndEventList = new ArrayList();
      // A null directory means the mapper context has no directory or project entries.
      w.getInfoObjects(null, dstOs, dstOsMap, ioAndEventList);

      // With --erm the combined destination set is not printed, only the per-object files are
      // written.
      if (erm == false) {
          log.info("DST_OS:");
          dstOs.save(System.out);
      }

      Iterator objIter = ioAndEventList.iterator();
      while (objIter.hasNext()) {
          Object result = objIter.next();
	  // Events are logged and skipped. Only InformationObjects go on to the output step, and any
	  // other entry is logged as invalid.
	  if (result instanceof Event) {
	      Event event = (Event) result;
	      log.info("EVENT: " + event.getPOID()+ "\n" + event);
	      continue;
	  }
          else if (result instanceof InformationObject) {
          }
          else {
             log.error("INVALID ENTRY OF TYPE " + result.getClass().getName());
             continue;
	  }
	  InformationObject io = (InformationObject)result;

          if (erm == true) {
             log.info("INFO OBJECT: " + io.getPOID());

             // DummyInformationObjectEntry wraps the object so it can be passed to getERMObject.
             // The file name is derived from the entry's POID through FileNameMapper, with ".xml"
             // added, relative to the working directory.
             InformationObjectEntry ioe = new DummyInformationObjectEntry(io);
             String fileName = FileNameMapper.string2file(ioe.getPOID().toString()) + ".xml";
             File ermXmlFile = new File(fileName);
             ObjectSet dstErmOs = null;

             // createNewFile returns false for an existing file, and the FileOutputStream that
             // follows truncates it, so an earlier output is overwritten.
             ermXmlFile.createNewFile();

             FileOutputStream ermXmlOut = new FileOutputStream(ermXmlFile);
             // Each object gets its own destination set, which is removed once saved.
             dstErmOs = osr.getInstance("TGEB", "erm_", ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);

             w.getERMObject(ioe, dstErmOs);
             dstErmOs.save(ermXmlOut);
             ermXmlOut.close();
             dstErmOs.remove();
          }
          else {
             // Each information object is cast to EarlyBoundObject, and the whole object set
             // holding it is printed.
             log.info("OS " + ((EarlyBoundObject)io).getObjectSet().getRCID());
             ((EarlyBoundObject)io).getObjectSet().save(System.out);
             log.info("\n\n\n");
          }
      }


      try {
        // A failing shutdown is logged rather than thrown, so main still returns normally.
        w.shutdown();
      }
      catch(NativeSystemWrapperException nswe) {
         log.error(nswe.getMessage(), nswe);
      }
   }

      /* unimplemented */

   public void removeNativeObjects(final Collection nativeObjects) throws NativeSystemWrapperException {
      throw new UnsupportedOperationException("not implemented");
   }
   public Collection getNativeObjects() throws NativeSystemWrapperException  {
      throw new UnsupportedOperationException("not implemented");
   }

   protected void getInfoObjectsImpl(final Collection nativeObjects, final InformationDirectory infoDir, final org.bradetia.jeb.ObjectSet dstOs, final Map dstOsMap, final List elementList)
        throws NativeSystemWrapperException {
      throw new UnsupportedOperationException("not implemented");
   }

   /**
    * Set once by the constructor and read by getTarget and by the load in getInfoObjects.
    */
   private URL targetURL = null;
   /**
    * A null value makes getMapperClass use the Null mapper. An abstract class is replaced by its
    * schema-specific subclass.
    */
   private String mcn = null;    // classname of mapper

   /**
    * Declares the options main reads, all in a single group, which is what getMatchingOptGroup
    * returns there.
    */
   static class CmdLine extends org.bradetia.util.system.CmdLine {
      /**
       * url (-r) is required and takes an argument, mcn (-m) is optional with a class name,
       * progress is optional with an argument, and erm is a flag with no argument.
       */
      private static final Opt opts[] = {
	    new Opt("url",
		    'r',
		    OptType.REQ_OPT,
		    ArgType.REQ_ARG,
		    "URL", "JEB provider URL"
	    ),
	    new Opt("mcn",
		    'm',
		    OptType.OPT_OPT,
		    ArgType.REQ_ARG,
	            "class", "qualified class name of mapper"
	    ),
	    new Opt("progress",
		    OptType.OPT_OPT,
                    ArgType.REQ_ARG,
		    "class,title,prefix", "qualified class name, title and prefix " +
	            "of progress indicator"
	    ),
	    new Opt("erm",
		    OptType.OPT_OPT,
		    ArgType.NO_ARG,
                    null, "simulate object retrieval"
	    )
      };

      private static final OptGroup groups[] = {
	  new OptGroup("options", opts)
      };

      CmdLine(final String[] argv) {
	 super("java " + Publisher.class.getName(), argv, groups, "BLUBLU", "BLABLA");
      }
   }
}
