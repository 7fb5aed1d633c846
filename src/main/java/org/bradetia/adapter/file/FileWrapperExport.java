package org.bradetia.adapter.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.ExportAdapterBase;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.SubscriberBase;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.event.Event;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.base.CmdLineFileSupplier;
import org.bradetia.util.base.FileSupplierI;
import org.bradetia.util.logging.LoggingSystem;

/**
 * System wrapper to export generic files.
 * 
 * <p>
 * The object sets of the objects passed in as {@link EarlyBoundObject} objects
 * are replicated into a destination {@link ObjectSet object set}, optionally
 * through a plug-able mapper, which is written to a file provided by a file
 * supplier when the transaction terminates.
 * </p>
 * 
 */
public class FileWrapperExport extends NativeSystemWrapperExport {
	private static final Logger log = Logger.getLogger(FileWrapperExport.class);

	static final String REVISION = AdapterAccessPointBase
			.extractRevision("$Revision: bd63319d20cd $");

	static final String APPLICATION = "file.FileWrapperExport";
	static final String APPLICATIONREVISION = REVISION;
	static final String NAME = "Parametric File Wrapper for Export";

	private URL targetDirURL = null;

	private String mcn = null;

	private FileSupplierI fs = null; // file supplier implementation

	private OutputStream out = null; // destination stream

	private ObjectSet dstOs = null; // destination object set

	/**
	 * Constructor. Instantiate configurable part (properties pertaining to target
	 * of export, that is).
	 * 
	 * @param targetDirURL target location, or <code>null</code> to use a default
	 * @param fs           file/stream supplier, or <code>null</code> to use a
	 *                     default
	 * @param mcn          name of configured mapper class
	 * @throws MalformedURLException on failure to interpret <code>targetDirURL</code> as a URL
	 */
	public FileWrapperExport(String targetDirURL, FileSupplierI fs, String mcn)
			throws MalformedURLException {
		// A null argument falls back to the working directory. For example, user.dir "/tmp/work"
		// becomes "file:/tmp/work".
		this.targetDirURL = new URL((targetDirURL != null) ? targetDirURL : "file:"
				+ System.getProperty("user.dir"));
		// A null supplier falls back to a command-line supplier, so fs is never null after
		// construction.
		this.fs = (fs != null) ? fs : new CmdLineFileSupplier();
		this.mcn = mcn;
	}

	// for all implementation specific start-up duties
	@Override
	protected void startupCustomized() throws NativeSystemWrapperException {
	}

	// for all implementation specific shut-down duties
	@Override
	protected void shutdownCustomized() throws NativeSystemWrapperException {
	}

	@Override
	public String getApplication() {
		// The mapper class name is part of the application name. A null mcn gives
		// "file.FileWrapperExport_null".
		return APPLICATION + "_" + mcn;
	}

	@Override
	public String getApplicationRevision() {
		return APPLICATIONREVISION;
	}

	@Override
	public String getTarget() {
		return targetDirURL.toString();
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Method for querying the types of objects handled by export wrapper, as
	 * returned by the static method <code>getSrcFilter()</code> of mapper class
	 * <code>mcn</code>.
	 * 
	 * @return list of information object types
	 * @throws NativeSystemWrapperException if either mapper class cannot be loaded, or
	 *                                      <code>mcn.getSrcFilter()</code> throws,
	 *                                      or the value returned by
	 *                                      <code>mcn.getSrcFilter()</code> is not a
	 *                                      list
	 */
	@Override
	public List getHandledObjTypes() throws NativeSystemWrapperException {
		if (log.isDebugEnabled()) {
			log.debug("querying mapper " + mcn + " for handled object types ...");
		}

		Class mc;
		try {
			// The class is loaded again on every call. Nothing is cached.
			mc = Class.forName(mcn);

		} catch (ClassNotFoundException cnfe) {
			log.error(cnfe.getMessage());
			throw new NativeSystemWrapperException(cnfe.getMessage(), cnfe);
		}

		Method getSrcFilterMethod;
		try {
			getSrcFilterMethod = mc.getMethod("getSrcFilter");
		} catch (NoSuchMethodException nsme) {
			log.error(nsme.getMessage());
			throw new NativeSystemWrapperException(nsme.getMessage(), nsme);
		}

		Object obj;

		// getSrcFilter must be public and static, because it is invoked with a null target.
		try {
			// getSrcFilter() is static, no mapper instance needed
			obj = getSrcFilterMethod.invoke(null);

		} catch (IllegalAccessException iae) {
			log.error(iae.getMessage());
			throw new NativeSystemWrapperException(iae.getMessage(), iae);
		} catch (InvocationTargetException ite) {
			log.error(ite.getMessage());
			throw new NativeSystemWrapperException(ite.getMessage(), ite);
		}

		// final check must be done at run-time, unfortunately
		if (obj instanceof List) {
			return (List) obj;
		} else {
			String msg = "no instance of java.util.List returned from " + mcn
					+ ".getSrcFilter() (got " + (obj == null ? "null" : "a " + obj.getClass().getName()) + ")";
			throw new NativeSystemWrapperException(msg);
		}
	}

	/**
	 * Initiate transaction. Get file from supplier and prepare destination
	 * {@link ObjectSet object set}.
	 * 
	 */
	@Override
	protected void initiateTransactionCustomized() throws NativeSystemWrapperException {
		// get and open file
		File f = null;
		try {
			// Only the path part of the target URL is handed to the supplier. A null file from the
			// supplier is rejected below.
			f = fs.getFile(new File(this.targetDirURL.getPath()));

		} catch (IOException ioe) {
			throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
		}
		if (f == null)
			throw new NativeSystemWrapperException("no file provided");

		try {
			// An existing file is kept by createNewFile but truncated when the output stream
			// opens.
			f.createNewFile();
			out = new FileOutputStream(f);

		} catch (IOException ioe) {
			// Leaves no reference to a half-opened stream after a failure.
			out = null; // be sure
			throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
		}

		// The binding type of the destination set comes from a system property and defaults to
		// "TGEB".
		String bindingType = System.getProperty(
				"org.bradetia.adapter.export.binding", "TGEB");
		// The name includes the current instant, so each transaction asks for a differently named
		// registry.
		ObjectSetRegistry osr = ObjectSetRegistry.getInstance("FileWrapperExport "
				+ Instant.now());
		try {
			// No source URL is given. The set is filled only by putObjects and written in
			// terminateTransactionCustomized.
			dstOs = osr.getInstance(bindingType, (URL) null, ObjectSet.OpMode.REPLICA,
					ObjectSet.VersioningModel.DEFAULT, null);

		} catch (IOException ioe) {
			String msg = "when creating destination object set: " + ioe.getMessage();
			log.error(msg);
			throw new NativeSystemWrapperException(msg, ioe);
		}
	}

	/**
	 * Terminating transaction. Writes object set and closes output stream.
	 * 
	 */
	@Override
	protected void terminateTransactionCustomized() throws NativeSystemWrapperException {
		// write to output stream
		try {
			// The set must be saved before the stream is closed below.
			dstOs.save(out);

		} catch (IOException ioe) {
			try {
				if (out != null)
					out.close();
			} catch (IOException cioe) {
				log.error(cioe.getMessage(), cioe);
			} finally {
				out = null; // be sure
			}
			throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
		}

		// close output stream
		try {
			if (out != null)
				out.close();

		} catch (IOException ioe) {
			throw new NativeSystemWrapperException(ioe.getMessage(), ioe);

		} finally {
			// Cleared even when close fails, so a later transaction never writes to a closed
			// stream.
			out = null; // be sure
		}
	}

	/**
	 * Not implemented, always throws.
	 * 
	 * @param obj native object
	 * @throws NativeSystemWrapperException always
	 */
	@Override
	public void putObject(BoundObjectInstance obj) throws NativeSystemWrapperException {
		throw new NativeSystemWrapperException("not implemented");
	}

	/**
	 * Replicate the object sets of the given objects into the destination object
	 * set, either through the configured mapper or, if no mapper class name is
	 * set, directly.
	 * 
	 * @throws NativeSystemWrapperException if not in transaction mode, the
	 *                                      configured mapper class cannot be
	 *                                      found, or mapping fails
	 */
	@Override
	public void putObjects(List objList) throws NativeSystemWrapperException {
		if (!isInTransactionMode()) {
			throw new NativeSystemWrapperException("not in transaction mode");
		}

		// get distinct object sets
		Set objSetSet = new HashSet();
		Iterator objIter = objList.iterator();
		while (objIter.hasNext()) {
			EarlyBoundObject obj = (EarlyBoundObject) objIter.next();
			objSetSet.add(obj.getObjectSet());
		}

		List objSetLst = new ArrayList(objSetSet);

		// A null mapper class name selects direct replication.
		if (mcn != null) { // use mapper
			log.debug("   mapper class name is " + mcn + ", loading class ...");
			Class mc = null;
			try {
				mc = Class.forName(mcn);

			} catch (ClassNotFoundException cnfe) {
				String msg = "could not find class " + mcn + " ... giving up";
				log.error(msg);
				throw new NativeSystemWrapperException(msg);
			}

			// A class that is not a mapper is logged and rejected with an exception.
			if (!PlugableOs2OsMapper.class.isAssignableFrom(mc)) {
				String msg = "class " + mcn + " is not subtype of "
						+ PlugableOs2OsMapper.class.getName() + " ... giving up";
				log.error(msg);
				throw new NativeSystemWrapperException(msg);
			}

			PlugableMapperI mapper = null;
			// The mapper must declare a constructor with exactly these parameter types in this
			// order.
			Class[] argTypes = new Class[] { List.class, // source object sets
					String.class, // adapter's RCID
					String.class, // user name
					TimeStamp.class, // time-stamp (of mapping)
					Map.class // context (for mapper)
			};
			try {
				Constructor ctor = mc.getDeclaredConstructor(argTypes);
				Map context = null;
				// The context is null when no adapter is set. Its keys are the qualified names of
				// the types stored under them.
				if (getAdapter() != null) {
					context = new HashMap();
					context.put("org.bradetia.adapter.Adapter", getAdapter());
					if (getAdapter() instanceof SubscriberBase) {
						context.put("org.bradetia.directory.InformationDirectory",
								((SubscriberBase) getAdapter()).getInfoDir());
						context.put("org.bradetia.directory.schema.Project",
								((SubscriberBase) getAdapter()).getProject());
					}
				}

				// The order must match argTypes.
				Object[] args = new Object[] { objSetLst, // source object sets
						getAdapter().getRCID(), // adapter's RCID
						System.getProperty("user.name"), // user name
						new TimeStamp(), // time-stamp (of mapping)
						context // context (for mapper)
				};
				// The cast relies on the subtype check above.
				mapper = (PlugableMapperI) ctor.newInstance(args);

			} catch (NoSuchMethodException nsme) {
				// Construction problems are logged and thrown, like mapping failures below.
				StringBuilder msg = new StringBuilder();
				msg.append("class ").append(mcn)
						.append(" has no constructor with signature (");
				for (int i = 0; i < argTypes.length; i++) {
					if (i > 0)
						msg.append(", ");
					msg.append(argTypes[i].getName());
				}
				msg.append(") ... giving up");
				log.error(msg.toString());
				throw new NativeSystemWrapperException(msg.toString(), nsme);

			} catch (InstantiationException ie) {
				String msg = "class " + mcn + " is abstract and cannot be instantiated ... giving up";
				log.error(msg);
				throw new NativeSystemWrapperException(msg, ie);

			} catch (IllegalAccessException iae) {
				String msg = "class " + mcn + " has no public default constructor ... giving up";
				log.error(msg);
				throw new NativeSystemWrapperException(msg, iae);

			} catch (InvocationTargetException ite) {
				String msg = "exception thrown from constructor of class " + mcn + " ... giving up";
				log.error(msg, ite);
				throw new NativeSystemWrapperException(msg, ite);
			}

			log.debug("   mapping ...");
			try {
				mapper.map(dstOs);

			} catch (MappingException me) {
				log.error(me.getMessage(), me);
				throw new NativeSystemWrapperException(me.getMessage(), me);
			}

		} else { // no mapper, replicate directly
			Iterator objSetIter = objSetLst.iterator();
			while (objSetIter.hasNext()) {
				ObjectSet os = (ObjectSet) objSetIter.next();
				// Direct replication passes the fixed id "NO_ADAPTER".
				os.replicate(dstOs, "NO_ADAPTER");
			}
		}

		// done, see terminateTransactionCustomized()
	}

	/**
	 * Events are not handled by this implementation, a warning is logged.
	 * 
	 * @param event an {@link Event}
	 */
	@Override
	public void putEvent(Event event) throws NativeSystemWrapperException {
		// Events are logged and dropped without throwing.
		log.warn("events not handled by this implementation");
	}

	/**
	 * Get file/stream supplier.
	 * 
	 * @return file supplier reference
	 */
	public FileSupplierI getFileSupplier() {
		return fs;
	}

	/**
	 * Set file/stream supplier.
	 * 
	 * @param fs file supplier reference to use
	 */
	public void setFileSupplier(FileSupplierI fs) {
		// fs must be non-null, because its class name is logged.
		log.info("configuring file wrapper to use file supplier of type " + fs.getClass().getName());
		this.fs = fs;
		log.info("done.");
	}

	/**
	 * Get name of mapper class in use.
	 * 
	 * @return mapper class name
	 */
	public String getMapperClassName() {
		return this.mcn;
	}

	/**
	 * Set the class name of the mapper to use.
	 * 
	 * @param mcn mapper class name
	 */
	public void setMapperClassName(String mcn) {
		log.info("configuring file wrapper to use mapper class " + mcn);
		this.mcn = mcn;
		log.info("done.");
	}

	/**
	 * Command-line main. Reads an ERM XML file and exports it to another file.
	 * Optionally, the qualified class name of a mapper and/or a file supplier may
	 * be configured.
	 * 
	 * @param args command-line arguments
	 */
	public static void main(String[] args) {
		LoggingSystem.setUp();

		CmdLine cmdLine = new CmdLine(args);
		org.bradetia.util.system.CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
		String ermFileURL = clog.findOptByLongName("ermfileurl").getValue();
		String targetDirURL = clog.findOptByLongName("targetdirurl").getValue();
		String fscn = clog.findOptByLongName("fscn").getValue();
		String mcn = clog.findOptByLongName("mcn").getValue();
		String progress = clog.findOptByLongName("progress").isGiven() ? clog
				.findOptByLongName("progress").getValue() : null;

		// treat optional arguments
		FileSupplierI fs = null;
		Class fsc = null;

		// Without this option fs stays null, and the constructor then uses a command-line
		// supplier.
		if (fscn != null) {
			try {
				fsc = Class.forName(fscn);

			} catch (ClassNotFoundException cnfe) {
				String msg = "could not find class " + fscn + " ... giving up";
				log.error(msg);
				System.exit(-1);
			}

			try {
				Class[] fsArgTypes = new Class[] {};
				// The supplier class needs an accessible no-argument constructor.
				Constructor ctor = fsc.getDeclaredConstructor(fsArgTypes);
				Object[] fsArgs = new Object[] {};
				fs = (FileSupplierI) ctor.newInstance(fsArgs);

			} catch (NoSuchMethodException nsme) {
				log.error("class " + fscn + " has no default constructor ... giving up");
				log.fatal("***** EXECUTING System.exit() *****");
				System.exit(-1);
			} catch (InstantiationException ie) {
				log.error("class " + fscn + " is abstract and cannot be instantiated ... giving up");
				log.fatal("***** EXECUTING System.exit() *****");
				System.exit(-1);
			} catch (IllegalAccessException iae) {
				log.error("class " + fscn + " has no public default constructor ... giving up");
				log.fatal("***** EXECUTING System.exit() *****");
				System.exit(-1);
			} catch (InvocationTargetException ite) {
				log.error("exception thrown from constructor of class " + fscn + " ... giving up");
				log.fatal("***** EXECUTING System.exit() *****");
				System.exit(-1);
			}
		}

		// whatever configured (or not), this handler of plug-able file
		// mappers needs to be instantiated
		NativeSystemWrapperExport w = null;
		try {
			w = new FileWrapperExport(targetDirURL, fs, mcn);

		} catch (MalformedURLException mue) {
			log.error("invalid URL: " + targetDirURL);
			// This exit code separates a bad target URL from the -1 used for supplier class
			// failures.
			System.exit(-20001);
		}

		boolean failed = false;
		try {
			w.startup(new ExportAdapterBase.Null(true, w));

			// load ERM file as source object set
			ObjectSet ermOs = null;
			try {
				ermOs = ObjectSetRegistry
						.getInstance("FileWrapperExport_main " + Instant.now())
						.getInstance("TGEB", new URL(ermFileURL), ObjectSet.OpMode.DEFAULT,
								ObjectSet.VersioningModel.DEFAULT, null);

			} catch (MalformedURLException mfue) {
				log.error("invalid URL: " + ermFileURL);
				throw new NativeSystemWrapperException(mfue.getMessage(), mfue);

			} catch (IOException ioe) {
				log.error("when creating erm object set: " + ioe.getMessage(), ioe);
				throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
			}

			List infoObjs = ermOs.getExtent(InformationObject.class);

			// The order is fixed: putObjects requires transaction mode, and only
			// terminateTransaction writes the file.
			w.initiateTransaction();
			w.putObjects(infoObjs);
			w.terminateTransaction();

		} catch (NativeSystemWrapperException nswe) {
			// Failures are logged, and the process exits with a failure status after shutdown.
			log.error(nswe.getMessage(), nswe);
			failed = true;

		} finally {
			try {
				// Shutdown is attempted even after a failure.
				w.shutdown();

			} catch (NativeSystemWrapperException nswe) {
				log.error(nswe.getMessage(), nswe);
			}
		}
		if (failed) {
			log.fatal("***** EXECUTING System.exit() *****");
			System.exit(-1);
		}
	}

	/**
	 * Supported command line switches. Names say it all.
	 *  
	 */
	static class CmdLine extends org.bradetia.util.system.CmdLine {
		private static final Opt[] opts = {
				new Opt("ermfileurl", 'e', OptType.REQ_OPT, ArgType.REQ_ARG, "URL",
						"ERM source file URL"),
				new Opt("targetdirurl", 't', OptType.OPT_OPT, ArgType.REQ_ARG, "URL",
						"target dir URL"),
				new Opt("fscn", 'f', OptType.OPT_OPT, ArgType.REQ_ARG, "class",
						"qualified class name of file supplier"),
				new Opt("mcn", 'm', OptType.OPT_OPT, ArgType.REQ_ARG, "class",
						"qualified class name of mapper"),
				new Opt("progress", OptType.OPT_OPT, ArgType.REQ_ARG, "class,title,prefix",
						"qualified class name, title and prefix of progress indicator") };

		private static final OptGroup[] groups = { new OptGroup("options", opts) };

		CmdLine(String[] argv) {
			super("java " + Publisher.class.getName(), argv, groups,
					"Read an ERM XML file and export it into another file", null);
		}
	}
}
