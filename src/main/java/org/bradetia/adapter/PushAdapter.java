/*
 * Pushes directory entries out to a native system through the adapter's wrapper. putObjects2 takes
 * each InformationObjectEntry and asks the context's information directory to retrieve it. When
 * that returns a negative count and the entry's data was retrieved, it looks up the bound object
 * instance by POID in the entry's OSR and hands it to the wrapper. The transaction hooks do
 * nothing, and construction fails once the current time passes a fixed instant.
 */
package org.bradetia.adapter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.mapping.MappingException;

public class PushAdapter extends AdapterBase {
	
	private static Logger log = Logger.getLogger("");
	private static final String revision							
		= AdapterAccessPointBase.extractRevision(G.A(""));

	public PushAdapter(String rcid) {
		super(rcid);
		// refuse to run past the expiry date
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry)) {
				throw new Throwable(MappingException.A(""));
			}
		} catch (Throwable t) {
			// Rethrows whatever was caught without wrapping it, so the caller gets the original
			// Throwable even though the constructor declares no checked exception.
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getVersion() {
		return G.A("")+revision;
	}

	@Override
	public void putObjects2(List l) {
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			InformationObjectEntry ioe = (InformationObjectEntry) iter.next();
			if (log.isDebugEnabled()) {
				log.debug(G.A("")+ioe.getPOID());
			}
			// The sign of the result picks the branch: a positive count is only logged, a negative
			// one leads to the push, and zero does nothing but the final debug line.
			int found = getContext().getInfoDir().retrieve(ioe);
			if (found>0) {
				if (log.isDebugEnabled()) {
					log.debug(found+MappingException.A("")+ioe.getPOID());
				}
			}
			if (found<0) {
				if (log.isDebugEnabled()) {
					log.debug(G.A(""));
				}
				// Entries without retrieved data are logged as errors and skipped, so the rest of
				// the list is still processed.
				if (!ioe.isDataRetrieved()) {
					log.error(MappingException.A("")+ioe.getPOID());
					continue;
				}
				BoundObjectInstance boi =ioe.getInfoDir().getOSR().lookup(ioe.getPOID());
				// With no wrapper set, the looked-up instance is not sent anywhere.
				if (getWrapper()!=null) {
					if (log.isDebugEnabled()) {
						log.debug(G.A(""));
					}
					try {
						getWrapper().putObject(boi);
					} catch (NativeSystemWrapperException e) {
						log.error(MappingException.A("")+e.getMessage(), e);
					}
					if (log.isDebugEnabled()) {
						log.debug(G.A(""));
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(MappingException.A(""));
			}
		}
	}

	@Override
	public String getAdapterName() {
		return "";
	}

	@Override
	void beginTransaction(List l) throws AdapterException {
		// nothing to do
	}

	@Override
	void endTransaction(List l) throws AdapterException {
		// nothing to do
	}

	/**
	 * The cast to the inferred type parameter lets a checked Throwable escape undeclared; the
	 * method never returns, and its return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
