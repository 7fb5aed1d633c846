package org.bradetia.adapter;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
* Simple implementation of a retriever which might retrieve the objects
* one by one.
*/
public class AsyncRetriever extends RetrieverBase {

	private static Logger log = Logger.getLogger("org.bradetia.adapter.AsyncRetriever");

	/**
	 * The revision is taken from the embedded revision keyword string and appended to the
	 * retriever name.
	 */
	private static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: bd63319d20cd $");

	public AsyncRetriever(String commServerURL) {
		super(commServerURL);
	}

	public String getName() {
		return "Basic Asynchronous Retriever "+ REVISION;
	}

	public String getMode() {
		return "asynchronous retrieve mode";
	}

	/**
	 * There is no setup, since entries are retrieved one at a time in retrieve.
	 */
	void initiateRetrieve(List ioEntries) throws AdapterException {
		// nothing to do here	
	}

	/**
	 * Retrieves a list of information object (raw data)
	 * 
	 * @param ioEntries a list of information object entries
	 */
	public void retrieve(List ioEntries) {
		for (Iterator ioEntryIter = ioEntries.iterator(); ioEntryIter.hasNext();) {
			InformationObjectEntry ioEntry = (InformationObjectEntry)ioEntryIter.next();
			if(log.isDebugEnabled()) log.debug("retrieving object " + ioEntry.getPOID());
			// A positive result is a retry count and is only logged. A negative result means the
			// object is already local. Only that case forwards the object to the native system.
			int resCode = getExportAdapter().getInfoDir().retrieve(ioEntry);
			
			if(resCode > 0) {
				if(log.isDebugEnabled()) log.debug(resCode + ". retry to retrieve " + ioEntry.getPOID());
			}
			if(resCode < 0) { // object was already locally available
				if(log.isDebugEnabled()) log.debug("object already locally available");
				// When the data is reported as not retrieved, the lookup and forwarding below
				// are skipped.
				if(!ioEntry.isDataRetrieved()) { log.error("cannot retrieve object: " + ioEntry.getPOID()); continue; }
				BoundObjectInstance obj = ioEntry.getInfoDir().getOSR().lookup(ioEntry.getPOID());
				// now put the object into native system
				if (getSystemWrapper() != null) {
					if(log.isDebugEnabled()) log.debug("putting into native system ...");
					// A failure to forward is logged, and the loop moves on to the next entry.
					try { getSystemWrapper().putObject(obj); } 
					catch (NativeSystemWrapperException nswe) {
						log.error("forwarding object into native system: "+nswe.getMessage(), nswe);
					}
					if(log.isDebugEnabled()) log.debug("done.");
				} 
			}
			if(log.isDebugEnabled()) log.debug("done.");
		}
	}

	void terminateRetrieve(List ioEntries) throws AdapterException {
		// nothing to do here	
	}	
}
