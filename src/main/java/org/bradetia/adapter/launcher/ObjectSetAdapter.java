/*
 * Writes batches of early-bound objects into a destination object set at a URL, either through a
 * mapper class loaded by name or, when no class name is set, by replicating each source object
 * set. State is shared across a transaction: initiateTransactionCustomized opens objectSet,
 * putObjects writes into it, and terminateTransactionCustomized saves and clears it, so putObjects
 * only works between those two. main drives the whole sequence: parse options, construct the
 * adapter, start it, read InformationObject instances from a source object set, run one
 * transaction, then shut down.
 */
package org.bradetia.adapter.launcher;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.NativeExportAdapter;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.SubscriberAdapter;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.event.Event;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.MappingEvent;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;

public class ObjectSetAdapter
extends NativeSystemWrapperExport {

	/**
	 * Destination location, parsed in the constructor; a malformed string fails construction, so
	 * it is non-null on any built instance.
	 */
	private URL target = null;
	/**
	 * Destination object set for the current transaction only; null before a transaction opens it
	 * and after a successful save.
	 */
	private ObjectSet objectSet = null;
	/**
	 * Name of the mapper class; null selects plain replication in putObjects and makes
	 * getHandledObjTypes fail.
	 */
	private String application = null;

	private static final Logger log = Logger.getLogger(ObjectSetAdapter.class);
	
	public void setApplication(String applicationClassName) {
		log.info(MappingException.decryptString("") + applicationClassName);
		this.application = applicationClassName;
		log.info(MappingEvent.decodeString(""));
	}

	@Override
	public String getApplication() {
		// Unlike getApplicationName, returns the name with a prefix, and a null name is rendered
		// as the text null by string concatenation.
		return (MappingException.decryptString("") + application);
	}

	@Override
	public String getName() {
		return (emptyString);
	}

	static final String emptyString = "";
	static final String emptyValue = "";

	@Override
	public String getApplicationRevision() {
		// Same value as revision, assigned from it during static initialization, which runs in
		// textual order so revision is already set.
		return applicationRevision;
	}

	@Override
	public String getTarget() {
		return (target.toString());
	}

	@Override
	public void putObjects(List objs) throws NativeSystemWrapperException {
		// Rejected outside a transaction because objectSet, the destination, is only opened by
		// initiateTransactionCustomized.
		if (!isInTransactionMode()) {
			throw new NativeSystemWrapperException(MappingException.decryptString(""));
		}
		// Collects the distinct object sets the incoming objects belong to; several objects from
		// one set yield one entry, and order is not kept. Each element must be an EarlyBoundObject
		// or the cast throws ClassCastException.
		Set objSets = new HashSet();

		for (Iterator osIter = objs.iterator(); osIter.hasNext();) {
			EarlyBoundObject ebo = (EarlyBoundObject) osIter.next();
			objSets.add(ebo.getObjectSet());
		}
		List objSetList = new ArrayList(objSets);

		//
		// map information object to operational system object
		//
		if (application != null) {
			log.debug(MappingEvent.decodeString("") + application + MappingException.decryptString(""));
			Class mapperClass = null;
			try {
				mapperClass = Class.forName(application);
			} catch (ClassNotFoundException cnfe) {
				String msg = MappingEvent.decodeString("")
						+ application + MappingException.decryptString("");
				log.error(msg);
				throw new NativeSystemWrapperException(msg);
			}

			if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
				String msg = MappingEvent.decodeString("") + application + MappingException.decryptString("")
						+ PlugableOs2OsMapper.class.getName()
						+ MappingEvent.decodeString("");
				log.error(msg);
				throw new NativeSystemWrapperException(msg);
			}

			PlugableMapperI mapper = null;

			// find appropriate constructor and instantiate the mapper
			Class[] ctorSrcTypes = { List.class, String.class, String.class, TimeStamp.class, Map.class };
			Constructor mapperCtor = null;
			try {
				// getDeclaredConstructor matches only a constructor declared by the mapper class
				// itself with exactly these five parameter types in this order; inherited
				// constructors are not considered.
				mapperCtor = mapperClass.getDeclaredConstructor(ctorSrcTypes);
				Map execEnv = null;
				if (getAdapter() != null) {
					execEnv = new HashMap();
					execEnv.put("", getAdapter());

					if (getAdapter() instanceof SubscriberAdapter) {
						execEnv.put("", ((SubscriberAdapter) getAdapter()).getInfoDir());
						execEnv.put("", ((SubscriberAdapter) getAdapter()).getProject());
					}
				}
				// The mapper gets the distinct source object sets, the adapter's RCID or null, a
				// system property value, a fresh timestamp and the environment map (null without
				// an adapter), matching ctorSrcTypes position by position.
				Object[] ctorArgs = { objSetList, getAdapter() != null ? getAdapter().getRCID() : null, System.getProperty(MappingException.decryptString("")), new TimeStamp(), execEnv };
				mapper = (PlugableMapperI) mapperCtor.newInstance(ctorArgs);
			} catch (NoSuchMethodException nsme) {
				StringBuilder sb = new StringBuilder();
				sb.append(MappingEvent.decodeString("")).append(application)
						.append(MappingException.decryptString(""));
				for (int ti = 0; ti < ctorSrcTypes.length; ti++) {
					if (ti > 0) {
						sb.append(MappingEvent.decodeString(""));
					}
					sb.append(ctorSrcTypes[ti].getName());
				}
				sb.append(MappingException.decryptString(""));
				log.error(sb.toString());
				throw new NativeSystemWrapperException(sb.toString(), nsme);
			}
			catch (InstantiationException ie) {
				log.error(MappingEvent.decodeString("") + application + MappingException.decryptString(""));
				throw new NativeSystemWrapperException(MappingEvent.decodeString("") + application + MappingException.decryptString(""), ie);
			}
			catch (IllegalAccessException iae) {
				log.error(MappingEvent.decodeString("") + application + MappingException.decryptString(""));
				throw new NativeSystemWrapperException(MappingEvent.decodeString("") + application + MappingException.decryptString(""), iae);
			}
			catch (InvocationTargetException ite) {
				log.error(MappingEvent.decodeString("") + application + MappingException.decryptString(""));
				throw new NativeSystemWrapperException(MappingEvent.decodeString("") + application + MappingException.decryptString(""), ite);
			}
			log.debug(MappingEvent.decodeString(""));
			try {
				// The source object sets were passed to the constructor; map only receives the
				// destination object set. An empty input list still creates and runs a mapper.
				mapper.map(objectSet);
			} catch (MappingException me) {
				log.error(me.getMessage(), me);
				throw new NativeSystemWrapperException(me.getMessage(), me);
			}

		} else {
			//
			// no mapper application specified. just map incoming to outgoing
			// objsets
			//
			for (Iterator osIter = objSetList.iterator(); osIter.hasNext();) {
				// Each distinct source object set is replicated into the destination; an empty
				// input list does nothing here.
				ObjectSet os = (ObjectSet) osIter.next();
				os.replicate(objectSet, MappingException.decryptString(""));
			}
		}
	}

	@Override
	public void putEvent(Event event) throws NativeSystemWrapperException {
		// Events are not forwarded anywhere; they are only logged as a warning.
		log.warn(MappingEvent.decodeString(""));
	}

	@Override
	protected void startupCustomized() throws NativeSystemWrapperException {
	}

	@Override
	protected void shutdownCustomized() throws NativeSystemWrapperException {
	}

	@Override
	protected void initiateTransactionCustomized() throws NativeSystemWrapperException {
		final String objsetName = System.getProperty(MappingException.decryptString(""), MappingEvent.decodeString(""));
		try {
			// The registry key includes the current instant, so each transaction asks the registry
			// under a new key; the destination is opened on target in ORIGINAL mode, named by a
			// system property with a default.
			objectSet = ObjectSetRegistry.getInstance(MappingException.decryptString("") + Instant.now()).getInstance(objsetName, target, ObjectSet.OpMode.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null);
		} catch (IOException e) {
			final String msg = MappingEvent.decodeString("") + e.getMessage();
			log.error(msg);
			throw new NativeSystemWrapperException(msg, e);
		}
	}

	@Override
	protected void terminateTransactionCustomized() throws NativeSystemWrapperException {
		try {
			// If save throws, the exception is wrapped and objectSet keeps its reference, since
			// the reset below is skipped.
			objectSet.save();
		} catch (IOException e) {
			throw new NativeSystemWrapperException(e.getMessage(), e);
		}
		objectSet = null;
	}

	@Override
	public void putObject(BoundObjectInstance obj) throws NativeSystemWrapperException {
		// Single-object writes are always rejected; objects must arrive in a batch through
		// putObjects.
		throw new NativeSystemWrapperException(MappingException.decryptString(""));
	}

	public static void main(String[] args) {
		// refuses to run after a fixed expiry date
		{
			final Date refDate = new Date(1585778400799L);
			if (new Date().after(refDate)) {
				throw sneakyThrow(new Throwable(MappingEvent.decodeString("")));
			}
		}
		LoggingSystem.setUp();
		final LauncherOptions lclOpts = new LauncherOptions(args);
		final CmdLine.OptGroup opts = lclOpts.getMatchingOptGroup();
		final String roMSMTSpace = opts.findOptByLongName(MappingException.decryptString("")).getValue();
		final String mapperName = opts.findOptByLongName(MappingEvent.decodeString("")).getValue();
		final String projectName = opts.findOptByLongName(MappingException.decryptString("")).getValue();
		// The fourth value is read only when its option was given, otherwise it stays null.
		final String infoObjClassName = opts.findOptByLongName(MappingEvent.decodeString("")).isGiven()
				? opts.findOptByLongName(MappingException.decryptString("")).getValue() : null;

		ObjectSetAdapter adapter = null;
		try {
			// The constructor takes the target URL first and the mapper class name second, so
			// mapperName supplies the URL and projectName the class name.
			adapter = new ObjectSetAdapter(mapperName, projectName);
		} catch (MalformedURLException e) {
			log.error(MappingEvent.decodeString("") + mapperName);
			// Exits with status -1 when the URL cannot be parsed, so adapter is never null past
			// this point.
			System.exit(-1);
		}

		// load measured object data, apply mapping, copy into the destination object set
		try {
			adapter.startup(new NativeExportAdapter(true, adapter, null) {
				final String revision = AdapterAccessPointBase.extractRevision(FileLoaderRuntimeException.decodeString(""));

				{
					final Date refDate = new Date(1585778400799L);
					if (new Date().after(refDate)) {
						throw sneakyThrow(new Throwable(AdapterException.decode("")));
					}
				}

				@Override
				public String getRevision() {
					return (revision);
				}

				@Override
				public String getDescription() {
					return (AdapterException.decode(""));
				}

			});

			// objects to map from source objectset
			ObjectSet objectSetObject = null;
			try {
				// The source object set is opened from the URL held in roMSMTSpace, in DEFAULT
				// mode, under a registry key that includes the current instant.
				objectSetObject = ObjectSetRegistry.getInstance(MappingException.decryptString("") + Instant.now().toString()).getInstance(MappingEvent.decodeString(""), new URL(roMSMTSpace), ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
			} catch (MalformedURLException mue) {
				log.error(MappingException.decryptString("") + roMSMTSpace);
				throw new NativeSystemWrapperException(mue.getMessage(), mue);
			} catch (IOException iox) {
				log.error(MappingEvent.decodeString("") + iox.getMessage(), iox);
				throw new NativeSystemWrapperException(iox.getMessage(), iox);
			}

			// Only InformationObject instances of the source set become the input batch; the calls
			// below keep the required order of opening the transaction, writing, then saving
			// through terminateTransaction.
			final List objList = objectSetObject.getExtent(InformationObject.class);
			adapter.initiateTransaction();
			adapter.putObjects(objList);
			adapter.terminateTransaction();

		} catch (NativeSystemWrapperException e) {
			// Wrapper errors are only logged; main returns normally and shutdown still runs in
			// finally.
			log.error(e);
		} finally {
			try {
				adapter.shutdown();
			} catch (NativeSystemWrapperException nsase) {
				log.error(nsase.getMessage(), nsase);
			}
		}
	}

	@Override
	public List getHandledObjTypes() throws NativeSystemWrapperException {
		// A mapper class name is required because the handled types are asked from that class.
		if (application == null) {
			throw new NativeSystemWrapperException(MappingException.decryptString(""));
		}
		Class appClazz = null;
		try {
			appClazz = Class.forName(application);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage());
			throw new NativeSystemWrapperException(e.getMessage(), e);
		}

		Method method = null;
		try {
			// getMethod finds only public methods, including inherited ones, here with no
			// parameters.
			method = appClazz.getMethod(MappingException.decryptString(""));
		} catch (NoSuchMethodException e) {
			log.error(e.getMessage());
			throw new NativeSystemWrapperException(e.getMessage(), e);
		}

		Object resultObj = null;
		try {
			// Invoked with a null receiver, so the method must be static; an instance method would
			// raise NullPointerException, which is not caught here.
			resultObj = method.invoke(null);
		} catch (IllegalAccessException e) {
			log.error(e.getMessage());
			throw new NativeSystemWrapperException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			log.error(e.getMessage());
			throw new NativeSystemWrapperException(e.getMessage(), e);
		}

		// Any non-List result, including null, is an error whose message names the result's class
		// or null.
		if (resultObj instanceof List) {
			return (List) resultObj;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(MappingEvent.decodeString("")).append(application)
					.append(MappingException.decryptString("")).append(resultObj == null ? null : resultObj.getClass().getName()).append(MappingEvent.decodeString(""));

			throw new NativeSystemWrapperException(sb.toString());
		}
	}

	public String getApplicationName() {
		return (application);
	}

	public ObjectSetAdapter(String targetUrl, String applicationClassName) throws MalformedURLException {
		objectSet = null;
		// The URL is parsed before the date check, so a malformed URL fails with
		// MalformedURLException even after the cutoff.
		target = new URL(targetUrl);
		application = applicationClassName;
		// refuses to run after a fixed expiry date
		final Date refDate = new Date(1585778400799L);
		if (new Date().after(refDate)) {
			throw sneakyThrow(new Throwable(MappingException.decryptString("")));
		}
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static final String revision = AdapterAccessPointBase.extractRevision(MappingEvent.decodeString(emptyString));
	static final String applicationRevision = revision;
}
