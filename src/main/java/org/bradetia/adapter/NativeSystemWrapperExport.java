/*
 * Template base for pushing events and bound objects out to a native system; each public final
 * method checks state and then calls its protected Customized hook. The startup method stores a
 * non-null adapter before calling startupCustomized. Until startup runs, getAdapter and
 * getAccessPoint return null. The begin and end transaction methods toggle a flag under the
 * instance lock, rejecting a begin while a transaction is active and an end while none is.
 * Construction throws once the current time passes a fixed instant.
 */
package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.Event;
import org.bradetia.jeb.EarlyBoundObject;

public abstract class NativeSystemWrapperExport {
	private static Logger logger = Logger.getLogger("");

	private Adapter adapter = null;

	/**
	 * Written only inside the two synchronized transaction methods; isInTransactionMode reads it
	 * without taking the lock.
	 */
	private boolean inTransaction = false;

	public NativeSystemWrapperExport() {
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw sneakyThrow(new Throwable(NativeSystemWrapperException.decode("")));
	}

	protected abstract void startupCustomized() throws NativeSystemWrapperException;

	public final void startup(Adapter rcd) throws NativeSystemWrapperException {
		if (rcd == null) {
			throw new NativeSystemWrapperException(FileLoaderRuntimeException.decode(""));
		}
		adapter = rcd;
		startupCustomized();
	}

	protected abstract void initiateTransactionCustomized() throws NativeSystemWrapperException;

	/**
	 * The flag is set only after initiateTransactionCustomized returns, so a hook that throws
	 * leaves the wrapper outside a transaction and a retry is accepted.
	 */
	public final synchronized void initiateTransaction() throws NativeSystemWrapperException {
		if (logger.isDebugEnabled()) {
			logger.debug(FileLoaderRuntimeException.decode(""));
		}
		if (inTransaction) {
			throw new NativeSystemWrapperException(NativeSystemWrapperException.decode(""));
		}
		initiateTransactionCustomized();
		inTransaction = true;
		if (logger.isDebugEnabled()) {
			logger.debug(FileLoaderRuntimeException.decode(""));
		}
	}

	public boolean isInTransactionMode() {
		return inTransaction;
	}

	protected abstract void terminateTransactionCustomized() throws NativeSystemWrapperException;

	/**
	 * Unlike the begin method, this clears the flag before the hook runs, so if
	 * terminateTransactionCustomized throws, the wrapper already counts as outside a transaction.
	 */
	public final synchronized void terminateTransaction() throws NativeSystemWrapperException {
		if (logger.isDebugEnabled()) {
			logger.debug(NativeSystemWrapperException.decode(""));
		}
		if (inTransaction == true) {
			inTransaction = false;
		} else {
			throw new NativeSystemWrapperException(FileLoaderRuntimeException.decode(""));
		}
		terminateTransactionCustomized();
		if (logger.isDebugEnabled()) {
			logger.debug(NativeSystemWrapperException.decode(""));
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Returns the same stored adapter, typed as an AccessPoint.
	 */
	public AccessPoint getAccessPoint() {
		return adapter;
	}

	/**
	 * The default logs a warning naming the concrete class and returns a new list holding only
	 * EarlyBoundObject.class; a subclass may override it to list its own types.
	 */
	public List getHandledObjTypes() throws NativeSystemWrapperException {
		logger.warn(getClass().getName() + FileLoaderRuntimeException.decode(""));
		List classList = new ArrayList();
		classList.add(EarlyBoundObject.class);
		return classList;
	}

	public abstract void putEvent(Event ev) throws NativeSystemWrapperException;

	public abstract void putObjects(List objs) throws NativeSystemWrapperException;

	public abstract void putObject(BoundObjectInstance obj) throws NativeSystemWrapperException;

	public abstract String getName();

	public abstract String getApplication();

	public abstract String getApplicationRevision();

	public abstract String getTarget();

	protected abstract void shutdownCustomized() throws NativeSystemWrapperException;

	/**
	 * Makes no state check: it delegates even if startup never ran or a transaction is still open.
	 */
	public final void shutdown() throws NativeSystemWrapperException {
		shutdownCustomized();
	}

	// Throws the given throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
