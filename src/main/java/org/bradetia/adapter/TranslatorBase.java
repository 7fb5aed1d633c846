package org.bradetia.adapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * A Translator instance is an adapter set always used in the fixed combination
 * of one NativeSystemWrapperImport for importing objects from the native system
 * and one NativeSystemWrapperExport instance used to export objects to the 
 * native system. 
 * 
 * @see NativeSystemWrapperImport
 * @see NativeSystemWrapperExport
 */
public abstract class TranslatorBase extends Adapter {

	private static final Logger log = Logger.getLogger(TranslatorBase.class);

	/**
	 * Set only after both wrappers have started, and cleared only after both have shut down.
	 */
	private boolean started = false;
    private NativeSystemWrapperImport sysWrpImport = null;
    private NativeSystemWrapperExport sysWrpExport = null;
	
	
    /**
     * @param ignoreStatus indicates that existing status information should 
     * be ignored
     * @param sysWrpImport the native system wrapper for import; must not be <code>null</code>
     * @param sysWrpExport the native system wrapper for export; must not be <code>null</code>
     * @throws AdapterException if one of the native system wrappers is missing
     */
    public TranslatorBase(boolean ignoreStatus,
    					  NativeSystemWrapperImport sysWrpImport,
    					  NativeSystemWrapperExport sysWrpExport)
	throws AdapterException {
        
    	super();
    	
        // Both wrappers are required. A missing one fails construction before initStatus runs, so
        // no status is set up for an unusable translator.
        if (sysWrpImport != null) {

            log.info("configuring translator to use native system wrapper "+
                     sysWrpImport.getName()+" for import ...");
            this.sysWrpImport = sysWrpImport;
            if (log.isDebugEnabled()) {
                log.debug("native system wrapper configuration for import done.");
            }

        } else {

            log.error("no native system wrapper for import supplied, giving up ...");
            throw new AdapterException("cannot initialize:"+
                                       " no native system wrapper for import supplied");

        }

        if (sysWrpExport != null) {

            log.info("configuring translator to use native system wrapper "+
                     sysWrpExport.getName()+" for export ...");
            this.sysWrpExport = sysWrpExport;
            if (log.isDebugEnabled()) {
                log.debug("native system wrapper configuration for export done.");
            }

        } else {

            log.error("no native system wrapper for export supplied, giving up ...");
            throw new AdapterException("cannot initialize:"+
                                       " no native system wrapper for export supplied");

        }

        // The status is created before its info directory and project are cleared below. A
        // translator has neither, and getInfoDir and getProject return null.
        initStatus(ignoreStatus);
        
        // not used here
        getStatus().setInfoDir(null);
        getStatus().setProject(null);
    }

    
	@Override
	public void start() {
		
		// Calling start on a running translator restarts it: both wrappers are shut down and then
		// started again.
		if (this.started) {
			if (log.isDebugEnabled()) {
				log.debug("translator already started, must be stopped "
						+ "before being started again ...");
			}
			stop();
		}
		
		if (log.isDebugEnabled()) {
			log.debug("initializing native system wrapper for import ...");
		}

		try {
			// The import wrapper is started first and handed this translator. The export wrapper
			// starts only if import startup succeeded.
			this.sysWrpImport.startup(this);
		} catch (NativeSystemWrapperException nswe) {
			String msg = "when initializing native system wrapper for import: " + nswe.getMessage();
			log.error(msg);
			throw new AdapterException(msg, nswe);
		}

		if (log.isDebugEnabled()) {
			log.debug("native system wrapper for import initialized.");
		}

		if (log.isDebugEnabled()) {
			log.debug("initializing native system wrapper for export ...");
		}

		try {
			this.sysWrpExport.startup(this);
		} catch (NativeSystemWrapperException nswe) {
			String msg = "when initializing native system wrapper for export: " + nswe.getMessage();
			log.error(msg);
			try {
				this.sysWrpImport.shutdown();
			} catch (NativeSystemWrapperException nswe2) {
				log.error("when de-initializing native system wrapper for import: " + nswe2.getMessage());
			}
			throw new AdapterException(msg, nswe);
		}

		this.started = true;

		if (log.isDebugEnabled()) {
			log.debug("done.");
		}
	}

	
	@Override
	public void stop() {
		if (log.isDebugEnabled()) {
			log.debug("stopping translator ...");
		}

		// Stopping a translator that is not started is a no-op, so stop is safe to call from
		// translate's finally block.
		if (!this.started) {
			if (log.isDebugEnabled()) {
				log.debug("translator not started, cannot be stopped");
			}
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("stopping native system wrapper for import ...");
		}

		try {
			// Import shuts down before export, the same order as at startup.
			this.sysWrpImport.shutdown();
		} catch (NativeSystemWrapperException nswe) {
			String msg = "when de-initializing native system wrapper for import: " + nswe.getMessage();
			log.error(msg);
			try {
				this.sysWrpExport.shutdown();
			} catch (NativeSystemWrapperException nswe2) {
				log.error("when stopping native system wrapper for export: " + nswe2.getMessage());
			}
			throw new AdapterException(msg, nswe);
		}

		if (log.isDebugEnabled()) {
			log.debug("stopping native system wrapper for export ...");
		}

		try {
			this.sysWrpExport.shutdown();
		} catch (NativeSystemWrapperException nswe) {
			String msg = "when stopping native system wrapper for export: " + nswe.getMessage();
			log.error(msg);
			throw new AdapterException(msg, nswe);
		}

		if (log.isDebugEnabled()) {
			log.debug("native system wrappers stopped.");
		}

		this.started = false;

		if (log.isDebugEnabled()) {
			log.debug("done.");
		}
	}

	
	@Override
	public boolean isStarted() {
		return this.started;
	}

	
    @Override
    public final String getApplication() {
        // Application and target always come from the import wrapper. getTranslationDescription is
        // the only place that shows the export wrapper's values.
        return this.sysWrpImport.getApplication();
    }

    
    @Override
    public final String getApplicationRevision() {
        return this.sysWrpImport.getApplicationRevision();
    }


    /**
     * Returns the type of this adapter
     * 
     * @return AdapterType.TRANSLATOR
     * @see AdapterType
     */
    public final AdapterType getMode() {
    	return AdapterType.TRANSLATOR;
    }

    
    /**
     * In a Translator instance <code>getTarget</code> returns the 
     * same as <code>NativeSystemWrapperImport.getTarget</code>. 
     * 
     * @throws AdapterException if the target cannot be determined
     * @return the target of the native system wrapper for import
     */
    @Override
    public final String getTarget()
    	throws AdapterException {
        
        return this.sysWrpImport.getTarget();
    }

    /**
     * As a short statement about the translation, this method
     * returnes a String in the form of "<Nswi-application> <Nswi-revision>
     * -> <Nswe-application> <Nswe-revision>" where <application> stands
     * for getApplication and <revision> stands for getApplicationRevision.
     * @return String
     */
    public String getTranslationDescription() {
        // Example: import "A" "1.0" and export "B" "2.0" give "A 1.0 -> B 2.0".
        StringBuilder s = new StringBuilder();
        s.append(this.sysWrpImport.getApplication());
        s.append(" ");
        s.append(this.sysWrpImport.getApplicationRevision());
        s.append(" -> ");
        s.append(this.sysWrpExport.getApplication());
        s.append(" ");
        s.append(this.sysWrpExport.getApplicationRevision());
        return s.toString();
    }
    
    
    /**
     * Gets the system wrapper for import of this translator
     * @return the native system wrapper
     */
    public NativeSystemWrapperImport getSystemWrapperImport() { 
    	return this.sysWrpImport;
    }
    
    
    /**
     * Gets the system wrapper for export of this translator
     * @return the native system wrapper
     */
    public NativeSystemWrapperExport getSystemWrapperExport() { 
    	return this.sysWrpExport;
    }


    /**
     * Should do all necessary preparation before the objects
     * are imported and exported.
     * 
     * @throws AdapterException indicates any error occured
     * during the preparation for translating
     * @see #translate()
     * @see #finalizeTranslate()
     */
    abstract protected void prepareTranslate()
    throws AdapterException;
    
	/**
	 * Translates the native System by importing all objects
	 * through the native system wrapper for import and exporting
	 * them through the native system wrapper for export.
	 * 
	 * @throws AdapterException indicates any error occured while
	 * importing or exporting objets  
	 */
	public void translate()
	throws AdapterException {
		
        // A translator that was not started is started here and stopped again in the finally
        // block. A translator that was already running stays running.
        boolean autoStarted = false;
        if (! isStarted()) {
            start();
            autoStarted = true;
        }

        // create a new ObjectSet for this translation
		ObjectSetRegistry osr = ObjectSetRegistry.getInstance("Translator_"+java.time.Instant.now());
		ObjectSet os = null;
		try {
			// This lies outside the try, so os is never null in the finally block; a failure here
			// only undoes an auto-start.
			os = osr.getInstance("TGEB", "erm_", ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
		} catch (IOException ioe) {
			log.fatal("when creating object set: "+ioe.getMessage());
			if (autoStarted) {
				stop();
			}
			throw new AdapterException("when creating ObjectSet", ioe);
		}
		
		// map filled by the import, keyed by POID
		Map osMap = new HashMap();

		// the list of imported information objects and events
		List ioAndEventList = new ArrayList();
		
		// the sorted information objects to be exported
		List ioList = null;
		
		try {
			
			// prepareTranslate runs inside the try, so the object set is removed and an auto-start
			// is undone even if preparation throws.
			prepareTranslate();
			
			// import from NS
			try {
				// The import fills os, osMap and ioAndEventList. The null first argument is passed
				// as given.
				this.sysWrpImport.getInfoObjects(null, 
												 os, 
												 osMap, 
												 ioAndEventList);
			} catch (NativeSystemWrapperException nswe) {
				log.error(nswe.getMessage());
				throw new AdapterException(nswe.getMessage(), nswe);
			}
			
			// sort the information objects according to their
			// parents and return only information objects
			ioList = handleInfoObjs(ioAndEventList);
			
			// export to NS
			try {
				this.sysWrpExport.putObjects(ioList);
			} catch (NativeSystemWrapperException nswe) {
				log.error(nswe.getMessage());
				throw new AdapterException(nswe.getMessage(), nswe);
			}
			
			finalizeTranslate();
			
	        try {
	            // The status is saved only after a successful export and finalizeTranslate. Any
	            // earlier exception leaves it unsaved.
	            getStatus().save();
	        } catch (IOException ex) {
	            throw new AdapterException("trying to save status", ex);
	        }
			
		} finally {

			// clean up the exported objects and the object set
	        if (ioList != null) {
	            Iterator ioIter = ioList.iterator();
	            while (ioIter.hasNext()) {
	                Object obj = ioIter.next();
	                if (obj instanceof InformationObject) {
	                    InformationObject io = (InformationObject)obj;
	                    POID poid = io.getPOID();
	                    if (log.isDebugEnabled()) {
	                        log.debug("removing "+poid);
	                    }
	                    ((EarlyBoundObject)io).remove();
	                    // Only osMap entries for exported objects are removed. Entries for dropped
	                    // non-information objects stay until the map is discarded.
	                    synchronized (osMap) {
	                        if (osMap.containsKey(poid)) {
	                            if (log.isDebugEnabled()) {
	                                log.debug("removing object set of "+poid);
	                            } /* if */
	                            osMap.remove(poid);
	                            if (log.isDebugEnabled()) {
	                                log.debug(osMap.keySet().size()+" map entries left in osMap after removing "+poid);
	                            } /* if */
	                        } /* if */
		                } /* synchronized */
	                } /* if */
	            } /* while */
	        } /* if */
	        // The object set is removed after its individual objects, on both success and failure.
	        os.remove();  
			
	        if (autoStarted) {
	            stop();
	        }
        }
	}
	
	/**
     * This method handles the content of <code>ioAndEventList</code> that
     * has been filled by <code>NativeSystemWrapperImport.getInfoObjects</code>.
     * Entries that are not information objects are dropped; the information
     * objects are sorted so that parents come before the objects depending
     * on them, as far as the parents are known.
     * The given list is emptied.
     *
	 * @param ioAndEventList the list filled by <code>getInfoObjects</code>
     * @return the sorted list of information objects
     * @throws AdapterException thrown if any error occurs during 
     * handling these objects
     */
    protected List handleInfoObjs(List ioAndEventList)
    throws AdapterException {
        Set knownPoids = new HashSet();
        
        List sortedIos = new ArrayList();

        Iterator ioIter = ioAndEventList.iterator();
    	/* 
    	 * place all objects not having a parent first
    	 */
        if (log.isDebugEnabled()) {
            log.debug("indpendent objects (having NO parent):");
        }
        while(ioIter.hasNext()) {
            Object obj = ioIter.next();
            if (obj instanceof InformationObject) {
                InformationObject io = (InformationObject)obj;
                // Objects with null or empty parents are roots. After this loop every remaining
                // entry is an information object with at least one parent, which the casts and the
                // for-each below rely on.
                if ((io.getParents()==null) || (io.getParents().isEmpty())) {

                    if (log.isDebugEnabled()) {
                        log.debug("\t"+io.getPOID());
                    }
                    ioIter.remove();
                    sortedIos.add(io);
                    knownPoids.add(io.getPOID().getFullID());

                }

            } else {
            	/*
            	 * remove all entries that are not information objects
            	 */
                log.warn("ignoring entry of unhandled type "+obj.getClass().getName());
                // Non-information objects are removed from the caller's list as well, not just
                // skipped.
                ioIter.remove();
                continue;
            }
        }

    	/* 
    	 * repeatedly place objects having an already placed parent
    	 * behind the placed objects
    	 */
        if (log.isDebugEnabled()) {
            log.debug("depending objects having KNOWN parent:");
        }
        // Example: [C(parent B), B(parent A)] with root A. Pass 1 places B after A, pass 2 places
        // C, giving A, B, C. Each pass places at least one object or the loop ends.
        while (ioAndEventList.size()>0) {
            boolean foundMore = false;
            ioIter = ioAndEventList.iterator();
            while(ioIter.hasNext()) {
                InformationObject io = (InformationObject)ioIter.next();
	
    	    	for (InformationObject parIo : io.getParents()) {
    	    		String parIoPoid = parIo.getPOID().getFullID(); 
                    // Any single known parent is enough to place an object. With several parents,
                    // an object may come before parents that are placed later.
                    if (knownPoids.contains(parIoPoid)) {

                        if (log.isDebugEnabled()) {
                            log.debug("\t"+io.getPOID());
                        }
                        ioIter.remove();
                        sortedIos.add(io);
                        knownPoids.add(io.getPOID().getFullID());
                        foundMore = true;
                    	// The break prevents the object from being removed and added again for its
                    	// other parents.
                    	break;
                    }
    	        }

            }
            if (! foundMore) {
            	/*
            	 * no further objects with a known parent found
            	 */
            	break;
            }
        }
        
        ioIter = ioAndEventList.iterator();
    	/*
    	 * append any remaining information objects,
    	 * whose parents are not known
    	 */
        if (log.isDebugEnabled()) {
            log.debug("depending objects having UNKNOWN parent:");
        }
        // Objects whose parents never become known are appended in their remaining list order.
        // This includes objects whose parents form a cycle or lie outside this import.
        while(ioIter.hasNext()) {
            InformationObject io = (InformationObject)ioIter.next();
            if (log.isDebugEnabled()) {
                log.debug("\t"+io.getPOID());
            }
            ioIter.remove();
            sortedIos.add(io);
        } /* while */

        return sortedIos;
    } /* handleInfoObjs */
    	
	/**
	 * Should do all necessary finalizing actions after having imported 
	 * and exported all objects, e.g. stopping anything
	 * that has been initiated in <code>prepareTranslate</code>
	 * 
	 * @throws AdapterException indicates any error occured
	 * during finalizing
	 * @see #prepareTranslate()
	 * @see #translate()
	 */
    abstract protected void finalizeTranslate() 
    throws AdapterException;


    @Override
    public InformationDirectory getInfoDir() {
        // A translator has no information directory or project, so callers must handle null.
        return null;
    }

    @Override
    public Project getProject() {
        return null;
    }
}
