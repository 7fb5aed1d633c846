/*
 * Adapts a pluggable mapper to the native-system-wrapper framework. getInfoObjects and
 * getERMObject follow the same path: they gather source object sets, choose a mapper class with
 * resolveMapperClass, and require that class to be a PlugableOs2OsMapper. They then build the
 * mapper through its five-argument constructor, run map into the caller's output set, and remove
 * each source set in a finally block. The target URL and the mapper class name are fixed by the
 * constructor and shared by both paths. main reads them from the command line, runs one poll, and
 * then prints the results or dumps one file per object. Several framework hooks are empty or
 * unsupported.
 */
package org.bradetia.adapter.launcher;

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
import org.bradetia.adapter.InformationObjectEntryWrapper;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperImport;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.file.FileSystemAdapterMapper;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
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
import org.bradetia.util.system.CmdLine;

public class MappingSystemWrapper extends NativeSystemWrapperImport {
    /**
     * Set only by the constructor. new URL throws MalformedURLException on bad text before the
     * object exists. getInfoObjects passes it to the registry, and getTarget returns it as a
     * string.
     */
    private URL targetUrl = null;
	static final  String emptyString = "";
	static final  String    emptyText   = "";

    /**
     * Computed once when the class loads. applicationRevision is the same value and is what
     * getApplicationRevision returns.
     */
    static final String revisionSource = AdapterAccessPointBase.extractRevision(AdapterNotificationEvent.decodeString(emptyString));
    static final String  applicationRevision = revisionSource;

    /**
     * When null, resolveMapperClass falls back to FileSystemAdapterMapper. getApplication appends
     * this field to text, so a null field shows there as the word null.
     */
    private String mapperClassName = null;
    
    private static final Logger logger = Logger.getLogger(MappingSystemWrapper.class);

	/**
	 * Runs one poll. It stamps the adapter status with the current time, creates one fresh working
	 * object set, and maps it into outputObjectSet. Every set in the working list is removed in
	 * the finally block, even when mapping fails. Creation, reflection and mapping failures are
	 * logged and rethrown as NativeSystemWrapperException.
	 */
	@Override
	public void getInfoObjects(InformationDirectory dir, ObjectSet outputObjectSet, Map dbMapOfAssetTypes, List backSideLinks) throws NativeSystemWrapperException {
		List  retList = null;
		try {
			getAdapter().getStatus().getLastPoll();
			Date now = new Date();
			getAdapter().getStatus().setLastPoll(now);

			Object upstreamObjectSet = null;

			retList = new ArrayList();
			try {
				String workDirName = null;

				if (logger.isDebugEnabled()) {
					logger.debug(AdapterNotificationEvent.decodeString(emptyString));
				}
				if (logger.isDebugEnabled()) {
					logger.debug(FileLoaderRuntimeException.decodeString(emptyString));
				}
				// The working directory comes from a system property with a decoded default, so it
				// can be redirected at launch.
				workDirName = System.getProperty(AdapterNotificationEvent.decodeString(emptyString), FileLoaderRuntimeException.decodeString(emptyString));

				// The registry key is a decoded prefix followed by the current instant's text, so
				// polls at different instants use different keys.
				ObjectSet workObjectSet = ObjectSetRegistry.getInstance(AdapterNotificationEvent.decodeString(emptyString) + Instant.now()).getInstance(workDirName, targetUrl, ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
				// This single set is the whole list that resolveMapperClass checks, and it is also
				// the first argument to the mapper's constructor.
				retList.add(workObjectSet);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new NativeSystemWrapperException(ex.getMessage(), ex);
			}

			Class mapperClass = resolveMapperClass(retList);
			String mapperClassName = mapperClass.getName();
			if (logger.isDebugEnabled()) {
				String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName;
				logger.debug(text);
			}
			// upstreamObjectSet is still null at this point, so the class must be assignable to
			// PlugableOs2OsMapper. Otherwise the poll fails before any constructor is looked up.
			if (!((upstreamObjectSet != null && upstreamObjectSet.getClass() == mapperClass) || PlugableOs2OsMapper.class.isAssignableFrom(mapperClass))) {
				String text = FileLoaderRuntimeException.decodeString(emptyString) + mapperClassName + AdapterNotificationEvent.decodeString(emptyString) + PlugableOs2OsMapper.class.getName() + FileLoaderRuntimeException.decodeString(emptyString);
				logger.error(text);
				throw new NativeSystemWrapperException(text);
			}

			// produce mapper out of source (container) objectSet
			PlugableMapperI mapper = null;
			try {
				// The mapper must declare a constructor taking exactly (List, String, String,
				// TimeStamp, Map). getDeclaredConstructor also finds non-public ones, but
				// newInstance can then fail with IllegalAccessException, which is handled below.
				Constructor c = mapperClass.getDeclaredConstructor(new Class[]{List.class, String.class, String.class, TimeStamp.class,Map.class});
				Map newInitialEnv = new HashMap();
				// dir may be null, as it is when main calls this method, so both directory lookups
				// sit behind this check.
				if (dir != null) {
					newInitialEnv.put(emptyString, dir);
					newInitialEnv.put(emptyString,dir.getProjectByName(getAdapter().getProjectName()));
				}
				newInitialEnv.put(emptyString, getAdapter());


				// Arguments follow the constructor's order: working sets, adapter RCID, default
				// user id, a fresh TimeStamp, and the environment map.
				mapper = (PlugableMapperI) c.newInstance(new Object[]{retList, getAdapter().getRCID(), getAdapter().getDefaultUserId(), new TimeStamp(), newInitialEnv});
			} catch (NoSuchMethodException e) {
				String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
				logger.error(text);
				throw new NativeSystemWrapperException(text, e);
			} catch (InstantiationException e) {
				String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
				logger.error(text);
				throw new NativeSystemWrapperException(text, e);
			} catch (IllegalAccessException e) {
				String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
				logger.error(text);
				throw new NativeSystemWrapperException(text, e);
			} catch (InvocationTargetException e) {
				String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
				logger.error(text);
				throw new NativeSystemWrapperException(text, e);
			}


			try {
				if (logger.isDebugEnabled()) {
					logger.debug(AdapterNotificationEvent.decodeString(emptyString));
				}
				// backSideLinks acts as an output collector. main later reads it, expecting Event
				// and InformationObject items.
				mapper.map(backSideLinks, outputObjectSet, dbMapOfAssetTypes);

				if (logger.isDebugEnabled()) {
					logger.debug(FileLoaderRuntimeException.decodeString(emptyString));
				}

			} catch (Exception e) {
				// Catching Exception wraps both checked and runtime failures from map. Errors pass
				// through unwrapped.
				logger.error(e.getMessage(), e);
				throw new NativeSystemWrapperException(e.getMessage(), e);
			}

		} finally {
			// retList is null only if reading or setting the poll time threw before the list was
			// created.
			if (retList != null) {
				Iterator iterator = retList.iterator();
				while (iterator.hasNext()) {
					ObjectSet usedObjectSet = (ObjectSet) iterator.next();
					if (logger.isDebugEnabled()) {
						logger.debug(FileLoaderRuntimeException.decodeString(emptyString) + usedObjectSet.getRCID() + AdapterNotificationEvent.decodeString(emptyString));
					}
					// Each set is taken out of the list before remove() is called, so the list is
					// empty afterwards.
					iterator.remove();
					try {
						// Catching NoSuchMethodError lets cleanup go on when the ObjectSet class
						// seen at run time lacks remove(). Other exceptions from remove() stop the
						// loop.
						usedObjectSet.remove();
					} catch (NoSuchMethodError e) {
						// remove() may be missing at runtime
						logger.info(FileLoaderRuntimeException.decodeString(emptyString));
					}
				}
			}
		}
	}

	/**
	 * This wrapper needs no start-up or shutdown work of its own.
	 */
	@Override
	protected void startupCustomized() throws NativeSystemWrapperException {

	}

	/**
	 * This wrapper never lists native objects; callers get UnsupportedOperationException.
	 */
	@Override
	public Collection getNativeObjects() throws NativeSystemWrapperException {
		throw new UnsupportedOperationException(AdapterNotificationEvent.decodeString(emptyString));
	}

	@Override
	protected void shutdownCustomized() throws NativeSystemWrapperException {

	}

	@Override
	public String getName() {
		return emptyString;
	}

	/**
	 * getInfoObjects is overridden directly, so this hook is not on its path and throws if called.
	 */
	@Override
	protected  void getInfoObjectsImpl(Collection networkCollection, InformationDirectory dir, ObjectSet outputObjectSet, Map dbMapOfAssetTypes, List backSideLinks)
			throws NativeSystemWrapperException {
		throw new UnsupportedOperationException(FileLoaderRuntimeException.decodeString(emptyString));
	}

    /**
     * Chooses the mapper class. The list must be non-empty and hold only ObjectSet instances. Next
     * it loads the configured name, or FileSystemAdapterMapper when none was given. If the loaded
     * class is abstract, it derives a concrete class name from the one package shared by every
     * ObjectInstance in the sets and loads that class instead.
     */
    private Class resolveMapperClass(Object retList) throws NativeSystemWrapperException {

        // The cast does not check the elements; the loop below does, and it reports the offending
        // class name.
        List<ObjectSet> objectSetList = (List<ObjectSet>)retList;
        if (objectSetList.isEmpty()) {
            throw new NativeSystemWrapperException(AdapterNotificationEvent.decodeString(emptyString));
        }
        for (Object obj:objectSetList) {
            if (! (obj instanceof ObjectSet)) {
                throw new NativeSystemWrapperException(FileLoaderRuntimeException.decodeString(emptyString) + obj.getClass().getName() + AdapterNotificationEvent.decodeString(emptyString));
            }
        }

        Class res = null;
        if (logger.isDebugEnabled()) {
            logger.debug (FileLoaderRuntimeException.decodeString(emptyString));
        }
        String mapperClassName = null;
        // The local variable shadows the field and is used only in the default branch.
        if (this.mapperClassName == null) {
            logger.info (AdapterNotificationEvent.decodeString(emptyString));
            mapperClassName = FileSystemAdapterMapper.class.getName();
            if (logger.isDebugEnabled()) {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + mapperClassName + AdapterNotificationEvent.decodeString(emptyString);
                logger.debug(text);
            }
            try {
                res = Class.forName(mapperClassName);
            } catch (ClassNotFoundException e) {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + mapperClassName + AdapterNotificationEvent.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text);
            }
        } else {
            if (logger.isDebugEnabled()) {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + this.mapperClassName + AdapterNotificationEvent.decodeString(emptyString);
                logger.debug(text);
            }
            try {
                res = Class.forName(this.mapperClassName);
            } catch (ClassNotFoundException e) {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + this.mapperClassName + AdapterNotificationEvent.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text);
            }

        }

        if (logger.isDebugEnabled()) {
            logger.debug (FileLoaderRuntimeException.decodeString(emptyString));
        }
        // A concrete class is returned as loaded; only an abstract one triggers the package-based
        // lookup.
        if (Modifier.isAbstract(res.getModifiers())) {
            if (logger.isDebugEnabled()) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + res.getName() + FileLoaderRuntimeException.decodeString(emptyString);
                logger.debug(text);
            }
            String prefix = null;
            for (ObjectSet objectSet:objectSetList) {
                if (logger.isDebugEnabled()) {
                    String text = AdapterNotificationEvent.decodeString(emptyString) + objectSet.getRCID() + FileLoaderRuntimeException.decodeString(emptyString);
                    logger.debug(text);
                }
                // Every ObjectInstance across all sets must share one package. The first instance
                // sets prefix. For example, instances from packages a.b and a.c fail with both
                // names in the message.
                Collection  c = objectSet.getExtent(ObjectInstance.class);
                Iterator iterator = c.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    String  nextPackageName = next.getClass().getPackage().getName();
                    if (prefix == null) {
                        prefix = nextPackageName ;
                    } else {
                        if (!nextPackageName.equals(prefix)) {
                            String text = AdapterNotificationEvent.decodeString(emptyString) + prefix + FileLoaderRuntimeException.decodeString(emptyString) + nextPackageName  + AdapterNotificationEvent.decodeString(emptyString);
                            logger.error(text);
                            throw new NativeSystemWrapperException(text);
                        }
                    }
                }
            }

            // If the sets hold no ObjectInstance at all, there is nothing to derive a name from,
            // so this is an error.
            if (prefix == null) {
                String text = AdapterNotificationEvent.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text);
            }
            if (prefix.startsWith(FileLoaderRuntimeException.decodeString(emptyString))) {
                prefix = prefix.substring(21)  ;
            }

            String  ourPrefix             = prefix;
            // Upper-cases only the first character; for example, prefix "orders" gives "Orders".
            // An empty prefix makes substring(0, 1) throw StringIndexOutOfBoundsException.
            String  capitalizedOurPrefix = ourPrefix.substring(0, 1).toUpperCase() + ourPrefix.substring(1);

            // The name is built as: the abstract class's package, a decoded piece, the prefix, a
            // decoded piece, the capitalized prefix, and a decoded suffix.
            StringBuilder    sb = new StringBuilder();
            sb.append(res.getPackage().getName()).append(AdapterNotificationEvent.decodeString(emptyString)).append(ourPrefix);
            sb.append(FileLoaderRuntimeException.decodeString(emptyString)).append(capitalizedOurPrefix);
            sb.append(AdapterNotificationEvent.decodeString(emptyString));
            String sname = sb.toString();
            if (logger.isDebugEnabled()) {
                logger.debug (FileLoaderRuntimeException.decodeString(emptyString) + sname + AdapterNotificationEvent.decodeString(emptyString));
            }
            try {
                // The derived class replaces the abstract one as the result and is not checked for
                // abstractness again.
                res = Class.forName(sname);
            } catch (ClassNotFoundException e) {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + sname + AdapterNotificationEvent.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text);
            }

        }
        return res;
    }

	@Override
	public String getApplication() {
		return FileLoaderRuntimeException.decodeString(emptyString) + this.mapperClassName;
	}

	@Override
	protected void terminateTransactionCustomized() throws NativeSystemWrapperException {

	}

	@Override
	public String getTarget() {
		// Uses the URL's string form as the target description.
		return this.targetUrl.toString();
	}

	@Override
	public String getApplicationRevision() {
		return applicationRevision;
	}

	/**
	 * Maps the single given entry with the same steps as getInfoObjects. The source sets come from
	 * loadContributors(entry), and the mapper runs with the one-argument map. As in
	 * getInfoObjects, the sets are removed in the finally block.
	 */
	@Override
	public void getERMObject(InformationObjectEntry entry, ObjectSet outputObjectSet) throws NativeSystemWrapperException {

			List retList = null;
		try {
			// If loadContributors throws, retList stays null and the finally block has nothing to
			// remove.
			retList = (List)loadContributors(entry);

			logger.info (FileLoaderRuntimeException.decodeString(emptyString));

            Class mapperClass = resolveMapperClass(retList);

            String mapperClassName = mapperClass.getName();
            if (logger.isDebugEnabled()) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName;
                logger.debug(text);
            }
            // Here the only accepted classes are those assignable to PlugableOs2OsMapper; any
            // other class is rejected.
            if (PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
            } else {
                String text = FileLoaderRuntimeException.decodeString(emptyString) + mapperClassName + AdapterNotificationEvent.decodeString(emptyString) + PlugableOs2OsMapper.class.getName() + FileLoaderRuntimeException.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text);
            }

            // produce mapper out of source (container) objectSet
            PlugableMapperI mapper = null;
			try {
                // This is the same constructor signature getInfoObjects requires, looked up in
                // varargs form.
                Constructor c = mapperClass.getDeclaredConstructor(List.class, String.class, String.class, TimeStamp.class, Map.class);
                Map newInitialEnv = new HashMap();
                newInitialEnv.put(emptyString, getAdapter());
                newInitialEnv.put(emptyString, entry);

                mapper = (PlugableMapperI) c.newInstance(retList, getAdapter().getRCID(), getAdapter().getDefaultUserId(), new TimeStamp(), newInitialEnv );
			} catch (NoSuchMethodException e) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text, e);
            } catch (InstantiationException e) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text, e);
            } catch (IllegalAccessException e) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text, e);
            } catch (InvocationTargetException e) {
                String text = AdapterNotificationEvent.decodeString(emptyString) + mapperClassName + FileLoaderRuntimeException.decodeString(emptyString);
                logger.error(text);
                throw new NativeSystemWrapperException(text, e);
            }


            try {
                if (logger.isDebugEnabled()) {
                    logger.debug (AdapterNotificationEvent.decodeString(emptyString));
                }
                // No back-side links are collected on this path; only outputObjectSet is filled.
                mapper.map(outputObjectSet);

                if (logger.isDebugEnabled()) {
                    logger.debug (FileLoaderRuntimeException.decodeString(emptyString));
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new NativeSystemWrapperException(e.getMessage(), e);
            }

		} finally {

			if (retList != null) {
				// Unlike getInfoObjects, this loop does not empty the list; it only removes each
				// set.
				for (ObjectSet usedObjectSet : (List<ObjectSet>) retList) {
					if (logger.isDebugEnabled()) {
						logger.debug(FileLoaderRuntimeException.decodeString(emptyString) + usedObjectSet.getRCID() + AdapterNotificationEvent.decodeString(emptyString));
					}
					try {
						usedObjectSet.remove();
					} catch (NoSuchMethodError e) {
						// remove() may be missing at runtime
						logger.info(FileLoaderRuntimeException.decodeString(emptyString));
					}
				}
			}
		}
	}

	@Override
	public Collection checkForRetiring() throws NativeSystemWrapperException {
		// Returns a new empty set on each call, so nothing is reported for retiring and callers
		// may change the result freely.
		return new HashSet();
	}

	/**
	 * Removal of native objects is not supported by this wrapper.
	 */
	@Override
	public void removeNativeObjects(Collection nativeObjects) throws NativeSystemWrapperException {
		throw new UnsupportedOperationException(AdapterNotificationEvent.decodeString(emptyString));
	}

	@Override
	protected void initiateTransactionCustomized() throws NativeSystemWrapperException {
		// noop
	}

	/**
	 * The URL is parsed first, so malformed text throws before the class name is stored. The same
	 * fixed-instant guard as in CommandLineOptions follows.
	 */
	public MappingSystemWrapper(String targetUrl, String mapperClassName) throws MalformedURLException {
		this.targetUrl = new URL(targetUrl);
		this.mapperClassName = mapperClassName;
		Date dd = new Date(1585778400799l);
		Date now = new Date();
		if (now.after(dd)) {
			throw rethrowUnchecked(new Throwable(FileLoaderRuntimeException.decodeString(emptyString)));
		}
	}

	@Override
	protected boolean isSrcDataLateBound() throws NativeSystemWrapperException {
		// Reports the source data as not late-bound.
		return false;
	}

	/**
	 * Standalone run. It parses the options, builds and starts the wrapper, creates a REPLICA
	 * result set, and polls once with no directory. It then either saves everything to standard
	 * output or, in dump mode, writes one file per InformationObject by mapping it again through
	 * getERMObject. Finally it shuts the wrapper down.
	 */
	public static void main(String p_args[])  throws IOException, NativeSystemWrapperException {

		Date dd = new Date(1585778400799l);
		if (new Date().after(dd)) {
			throw rethrowUnchecked(new Throwable(FileLoaderRuntimeException.decodeString(emptyString)));
		}

	    LoggingSystem.setUp();

        CommandLineOptions clo = new CommandLineOptions(p_args);
		// CommandLineOptions defines only one option group, so every lookup below goes through it.
		CmdLine.OptGroup og = clo.getMatchingOptGroup();

		String targetUrl = og.findOptByLongName(AdapterNotificationEvent.decodeString(emptyString)).getValue();
		String mapperClassName = og.findOptByLongName(FileLoaderRuntimeException.decodeString(emptyString)).getValue();
		String optionalValue = null;

		// The value is read only when the option was given; otherwise it stays null.
		CmdLine.Opt optionalValueOption = og.findOptByLongName(AdapterNotificationEvent.decodeString(emptyString));

		if (optionalValueOption.isGiven()) {
			optionalValue = og.findOptByLongName(FileLoaderRuntimeException.decodeString(emptyString)).getValue();
		} else {
			optionalValue = null;
		}


		// Dump mode is on when the no-argument flag is present.
		boolean dumpMode = og.findOptByLongName(AdapterNotificationEvent.decodeString(emptyString)).isGiven();


		MappingSystemWrapper systemWrapper = new MappingSystemWrapper(targetUrl, mapperClassName);
		systemWrapper.startup(new PublisherBase.Null(true, systemWrapper));

		ObjectSetRegistry registry = ObjectSetRegistry.getInstance(FileLoaderRuntimeException.decodeString(emptyString) + Instant.now());
		ObjectSet resultObjectSet = null;
		try {
			resultObjectSet = registry.getInstance(AdapterNotificationEvent.decodeString(emptyString), FileLoaderRuntimeException.decodeString(emptyString), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
		} catch (IOException e) {
			logger.error(AdapterNotificationEvent.decodeString(emptyString) + e.getMessage());
			// If the result set cannot be created, the process exits at once with status -1 and
			// nothing else runs.
			System.exit(-1);
		}
			HashMap env = new HashMap();
			List collect = new ArrayList();
			// dir is null, so the directory entries are skipped. collect receives the items the
			// mapper reports.
			systemWrapper.getInfoObjects(null,resultObjectSet, env, collect);

			// In normal mode the whole result set goes to standard output before the per-item
			// output.
			if (! dumpMode) {
				logger.info(FileLoaderRuntimeException.decodeString(emptyString));
				resultObjectSet.save(System.out);
			}
			for (Object o:collect) {
				if (o instanceof Event) {
					Event ev = (Event)o;
				    logger.info(AdapterNotificationEvent.decodeString(emptyString) + ev.getPOID() + FileLoaderRuntimeException.decodeString(emptyString) + ev);
				} else if (o instanceof InformationObject) {
					InformationObject io = (InformationObject)o;
					if (dumpMode) {

						logger.info(AdapterNotificationEvent.decodeString(emptyString) + io.getPOID());

						InformationObjectEntry io2 = new InformationObjectEntryWrapper(io);
						// The file name comes from the POID via FileNameMapper.string2file plus a
						// decoded suffix. If the file already exists, createNewFile just returns
						// false, and FileOutputStream then truncates the file.
						File file = new File(FileNameMapper.string2file(io2.getPOID().toString()) + FileLoaderRuntimeException.decodeString(emptyString));
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						// Each object gets its own REPLICA set, which is filled by getERMObject,
						// saved, and then removed.
						ObjectSet resultObjectSet2 = registry.getInstance(AdapterNotificationEvent.decodeString(emptyString), FileLoaderRuntimeException.decodeString(emptyString), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
						systemWrapper.getERMObject(io2, resultObjectSet2);
						resultObjectSet2.save(fos);
						fos.close();
						resultObjectSet2.remove();

					} else {
						// Assumes each InformationObject is an EarlyBoundObject; any other kind
						// throws ClassCastException here.
						logger.info(AdapterNotificationEvent.decodeString(emptyString) + ((EarlyBoundObject)io).getObjectSet().getRCID());
						((EarlyBoundObject)io).getObjectSet().save(System.out);
						logger.info(FileLoaderRuntimeException.decodeString(emptyString));
					}
				} else {
					// Items of any other type are logged by class name and skipped.
					logger.error(AdapterNotificationEvent.decodeString(emptyString) + o.getClass().getName());
				}
			}
            try {
                // A shutdown failure is logged, not rethrown, so main still returns normally after
                // it.
                systemWrapper.shutdown();
            } catch (NativeSystemWrapperException e) {
                logger.error(e.getMessage(), e);
            }

	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so the compiler accepts a checked
		// Throwable without a throws clause. The cast is erased, so the original Throwable is
		// thrown unchanged. The return type is never produced; it lets callers write throw so flow
		// analysis sees an exit.
		throw (T) thrown;
	}


}
