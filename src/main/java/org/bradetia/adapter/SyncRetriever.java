package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * Retrieves initiated by this retriever are executed synchronously.
 * The caller is blocked during retrieving the objects.
 * 
 * @see RetrieverBase
 */
public class SyncRetriever extends RetrieverBase {

	/**
	 * The logger is looked up by name rather than by class, and the name equals the class's fully
	 * qualified name.
	 */
	private static Logger log = 
			Logger.getLogger("org.bradetia.adapter.SyncRetriever");
	
    /**
     * The constant to print out the revision of the corresponding
     * <code>SyncRetriever.java</code>.
      */
    private final static String REVISION = 
    		AdapterAccessPointBase.extractRevision("$Revision: bd63319d20cd $");;
    
	/**
	 * The default is 0. The value is passed unchanged to each InformationDirectory.retrieve call,
	 * one call per entry.
	 */
	private long timeout=0;

	
	/**
	 * Creates a retriever.
	 * 
	 * @param commServerURL the URL of the communication server
	 */
	public SyncRetriever(String commServerURL) {
		super(commServerURL);
	}
	
	@Override
	public String getName() {
		// The name includes REVISION, so it changes whenever the revision string does.
		return "Basic Synchronous Retriever "+REVISION;
	}

	@Override
	public String getMode() {
		return "synchronous retrieve mode";
	}

    /**
     * Gets the timeout in milliseconds used when waiting for
     * objects to be returned as a result of a ``retrieve'' call.
     * 
     * @return the timeout in milli seconds
     * @see #retrieve
     */
	public long getTimeout() {
		return this.timeout;
	}

    /**
     * Sets the timeout in milliseconds used when waiting for
     * objects to be returned as a result of a ``retrieve'' call.
     * 
     * @param timeout the timeout in milli seconds
     * @see #retrieve
     */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	void initiateRetrieve(List ioEntries) throws AdapterException {
		// initiate a transaction in the native system, if there is one
		if (getSystemWrapper() != null) {
			try {
				// With no system wrapper no transaction is started, and terminateRetrieve
				// correspondingly ends none.
				getSystemWrapper().initiateTransaction();
			} catch (NativeSystemWrapperException nswe) {
				// The wrapper exception is rethrown as AdapterException, keeping its message and
				// cause.
				throw new AdapterException(nswe.getMessage(), nswe);
			}
		}
	}
	
	@Override
	public void retrieve(List ioEntries) {
		// retrieve the objects 
		List objs = new ArrayList(ioEntries.size());
		Iterator ioEntryIter = ioEntries.iterator();
		while (ioEntryIter.hasNext()) {
			InformationObjectEntry ioEntry = (InformationObjectEntry)ioEntryIter.next();
			if (log.isDebugEnabled()) {
				log.debug("retrieveing object "+ioEntry.getPOID()
								  +"\ttimeout="+this.timeout);
			}
			BoundObjectInstance obj = getExportAdapter().getInfoDir().retrieve(ioEntry, this.timeout);
			// The list keeps the order of ioEntries, so putObjects receives objects in
			// notification order.
			objs.add(obj);
			if (log.isDebugEnabled()) {
				log.debug("done.");
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("putting objects into native system ...");
		}
		if (getSystemWrapper() == null) {
			return;
		}
		try {
			// The objects go to the native system in one call. An empty ioEntries list still
			// results in a call with an empty list.
			getSystemWrapper().putObjects(objs);
		} catch (NativeSystemWrapperException nswe) {
			throw new AdapterException(nswe.getMessage(), nswe);
		}
		if (log.isDebugEnabled()) {
			log.debug("done.");
		}
	}

	@Override
	void terminateRetrieve(List ioEntries) throws AdapterException {
		// terminate the transaction in the native system, if there is one
		if (getSystemWrapper() != null) {
			try {
				// The transaction is ended even if ioEntries was empty.
				getSystemWrapper().terminateTransaction();
			} catch (NativeSystemWrapperException nswe) {
				throw new AdapterException(nswe.getMessage(), nswe);
			}
		}
	}
}
