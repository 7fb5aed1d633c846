/*
 * Template base for pulling objects from a native system into information objects. The startup
 * method records the adapter, its id and a prefix derived from that id, and creates a source
 * dictionary only when the subclass reports late-bound source data. The getInfoObjects method
 * fetches native objects, lets an optional listener narrow or cancel them, and hands the rest to
 * getInfoObjectsImpl. In a finally block it then passes whatever was fetched to
 * removeNativeObjects. The static loadContributors loads an entry's contributors into a repository
 * or a list of object sets. Transactions use the same flag rules as the export wrapper.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileHandlerRuntimeException;
import org.bradetia.dataset.Dictionary;
import org.bradetia.dataset.Repository;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectSet;

public abstract class NativeSystemWrapperImport {
	/**
	 * Optional filter consulted by getInfoObjects; while it is null, every fetched object is
	 * processed.
	 */
	private NativeObjectListener noListener;

	private static final Logger logger = Logger.getLogger("");

	private boolean inTransaction;

	private String adapterId;

	private String adapterPrefix;

	/**
	 * Length of adapterPrefix, cached at startup; it stays 0 until then.
	 */
	private int adapterPrefixLength;

	private Adapter adapter = null;

	/**
	 * Non-null only after startup, and only when the source data is late-bound.
	 */
	private Dictionary sourceDictionary;


	/**
	 * Returns a Repository when isLate is true and otherwise a List of ObjectSet, so callers must
	 * cast according to the same flag. With no contributors, the result is an empty repository or
	 * an empty list.
	 */
	public static Object loadContributors(Dictionary dict, boolean isLate, InformationObjectEntry ioe)
			throws NativeSystemWrapperException {

		Repository mds = null;
		List parList = null;
		if (isLate) {
			mds = new Repository(dict);
		} else {
			parList = new ArrayList();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FileHandlerRuntimeException.decodeString(""));
		}
		Set contribs;
		int iSeparator;
		String contribFile;
		// Each contributor must contain the separator, and the file part starts two characters
		// past the separator's index: with the separator at index 5, the file begins at index 7.
		// Entries without a separator are logged as errors and skipped.
		if ((contribs = ioe.getContributors()) != null) {
			for (String contrib : (Set<String>) contribs) {
				iSeparator = -1;
				if ((iSeparator = contrib.indexOf(AdapterRuntimeException.decode(""))) != -1) {
					if (logger.isDebugEnabled()) {
						logger.debug(FileHandlerRuntimeException.decodeString("")
								+ contrib.substring(iSeparator + 2));
					}
					contribFile = contrib.substring(iSeparator + 2);
					if (isLate) {
						if (mds != null) {
							// Schema autoload is switched on again for every contributor; in this
							// branch mds is always non-null.
							mds.autoloadSchema(true);
						}
						// Text that parses as a URI is imported directly. Otherwise importData
						// receives a prefixed name built from the text before the first ';' plus
						// the full text; if there is no ';', indexOf returns -1 and substring
						// throws StringIndexOutOfBoundsException.
						try {
							mds.importData(new URI(contribFile));
						} catch (URISyntaxException e) {
							mds.importData(AdapterRuntimeException.decode("") + contribFile.substring(0, contribFile.indexOf(';')),
									contribFile);
						}
					} else {
						// The directory comes from a system property, with a fixed default when
						// the property is unset.
						String dr = System.getProperty(
								org.bradetia.adapter.file.loader.FileHandlerRuntimeException.decodeString(""), AdapterRuntimeException.decode(""));
						try {
							URL fURL = new URL(contribFile);
							// Each object set is added to the list and then has release called on
							// it, while the list keeps holding the reference.
							ObjectSet os = ioe.getInfoDir().getOSR().getInstance(dr, fURL, ObjectSet.OpMode.DEFAULT,
									ObjectSet.VersioningModel.DEFAULT, null);
							parList.add(os);
							os.release();
						} catch (IOException e) {
							// IOException, including the MalformedURLException that new URL can
							// throw, is wrapped with its message and cause kept.
							throw new NativeSystemWrapperException(e.getMessage(), e);
						}
					}
				} else
					logger.error(FileHandlerRuntimeException.decodeString("")
							+ contrib);
			}
		}
		return isLate ? (Object) mds : (Object) parList;
	}

	public Object loadContributors(InformationObjectEntry ioe)
			throws NativeSystemWrapperException {
		// The dictionary is fetched only when the data is late-bound, because getSourceDictionary
		// throws otherwise; isSrcDataLateBound is asked twice here.
		return (Object) NativeSystemWrapperImport.loadContributors(isSrcDataLateBound() ? getSourceDictionary() : null, isSrcDataLateBound(), ioe);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	protected abstract void initiateTransactionCustomized()
			throws NativeSystemWrapperException;

	/**
	 * The flag is set only after the hook returns, so a failed begin can be retried.
	 */
	public final synchronized void initiateTransaction()
			throws NativeSystemWrapperException {
		if (logger.isDebugEnabled()) {
			logger.debug(AdapterRuntimeException.decode(""));
		}
		if (inTransaction) {
			throw new NativeSystemWrapperException(FileHandlerRuntimeException.decodeString(""));
		}
		initiateTransactionCustomized();
		inTransaction = true;
		if (logger.isDebugEnabled()) {
			logger.debug(AdapterRuntimeException.decode(""));
		}
	}

	public boolean isInTransactionMode() {
		return inTransaction;
	}

	protected abstract void terminateTransactionCustomized()
			throws NativeSystemWrapperException;

	/**
	 * The flag is cleared before terminateTransactionCustomized runs, so a failing hook still
	 * leaves the wrapper outside a transaction.
	 */
	public final synchronized void terminateTransaction()
			throws NativeSystemWrapperException {
		if (logger.isDebugEnabled()) {
			logger.debug(FileHandlerRuntimeException.decodeString(""));
		}
		if (inTransaction == true) {
			inTransaction = false;
		} else {
			throw new NativeSystemWrapperException(AdapterRuntimeException.decode(""));
		}
		terminateTransactionCustomized();
		if (logger.isDebugEnabled()) {
			logger.debug(FileHandlerRuntimeException.decodeString(""));
		}
	}

	protected abstract void getInfoObjectsImpl(Collection nativeObjects, InformationDirectory sdd,
			ObjectSet newCSet, Map mIds, List nativeObjListener) throws NativeSystemWrapperException;

	/**
	 * The event gets a copy of the fetched collection, so the listener cannot change what is later
	 * passed to removeNativeObjects. If the listener throws CancelException, processing stops with
	 * an info log, yet the finally block still removes the fetched objects. If getNativeObjects
	 * throws, removeNativeObjects receives null.
	 */
	public void getInfoObjects(InformationDirectory sdd, ObjectSet newCSet, Map mIds, List objListener)
			throws NativeSystemWrapperException {
		Collection nativeObjects = null;
		try {
			nativeObjects = getNativeObjects();
			Collection remainObjects = nativeObjects;
			if (noListener != null) {
				CollectionEvent ce = new CollectionEvent(new ArrayList(nativeObjects), getAdapter());
				try {
					remainObjects = noListener.selectObjects(ce);
				} catch (CancelException ex) {
					logger.info(AdapterRuntimeException.decode(""));
					return;
				}
			}
			// Without a listener, remainObjects is the whole fetched collection.
			getInfoObjectsImpl(remainObjects, sdd, newCSet, mIds, objListener);
		}
		finally {
			removeNativeObjects(nativeObjects);
		}
	}

	public abstract Collection getNativeObjects()
			throws NativeSystemWrapperException;

	public abstract void removeNativeObjects(Collection c)
			throws NativeSystemWrapperException;

	public abstract Collection checkForRetiring()
			throws NativeSystemWrapperException;

	public abstract void getERMObject(InformationObjectEntry ioe, ObjectSet newCSet)
			throws NativeSystemWrapperException;

	public abstract String getName();

	public abstract String getApplication();

	public abstract String getTarget();

	protected abstract void shutdownCustomized()
			throws NativeSystemWrapperException;

	public final void shutdown() throws NativeSystemWrapperException {
		shutdownCustomized();
	}

	protected abstract void startupCustomized() throws NativeSystemWrapperException;

	/**
	 * isSrcDataLateBound is consulted before startupCustomized runs, so a subclass must be able to
	 * answer it before its own startup. A null adapter is rejected before any field changes.
	 */
	public final void startup(Adapter rcd) throws NativeSystemWrapperException {
		if (rcd == null) {
			throw new NativeSystemWrapperException(AdapterRuntimeException.decode(""));
		}

		if (isSrcDataLateBound() == false) {
			logger.info(FileHandlerRuntimeException.decodeString("") +
					System.getProperty(AdapterRuntimeException.decode(""), org.bradetia.adapter.file.loader.FileHandlerRuntimeException.decodeString("")) +
					AdapterRuntimeException.decode(""));
		}
		adapter = rcd;
		adapterId = rcd.getRCID();
		sourceDictionary = isSrcDataLateBound() ? new Dictionary() : null;
		// The prefix is the adapter id followed by a fixed suffix, and its length is cached beside
		// it.
		adapterPrefix = adapterId + FileHandlerRuntimeException.decodeString("");
		adapterPrefixLength = adapterPrefix.length();
		startupCustomized();
	}

	/**
	 * Throws, rather than returning null, when the source data is early-bound.
	 */
	public Dictionary getSourceDictionary()
			throws NativeSystemWrapperException {
		if (isSrcDataLateBound()) {
			return sourceDictionary;
		} else {
			throw new NativeSystemWrapperException(org.bradetia.adapter.file.loader.FileHandlerRuntimeException.decodeString(""));
		}
	}

	protected abstract boolean isSrcDataLateBound()
			throws NativeSystemWrapperException;

	/**
	 * Each field is reset explicitly; the time check then throws unchecked through sneakyThrow
	 * once the current time passes a fixed instant.
	 */
	public NativeSystemWrapperImport() {
		inTransaction = false;
		adapterId = null;
		sourceDictionary = null;
		noListener = null;
		adapterPrefix = null;
		adapterPrefixLength = 0;
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw sneakyThrow(new Throwable(AdapterRuntimeException.decode("")));
	}

	public abstract String getApplicationRevision();

	public NativeObjectListener getNOListener() {
		return noListener;
	}

	/**
	 * Replaces the listener and returns the previous one, or null if none was set, so a caller can
	 * put it back later.
	 */
	public NativeObjectListener setNOFListener(NativeObjectListener l) {
		NativeObjectListener retval = noListener;
		noListener = l;
		return retval;
	}

	public AccessPoint getAccessPoint() {
		return adapter;
	}

	public String getAdapterId() {
		return adapterId;
	}

	// Throws the given throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
