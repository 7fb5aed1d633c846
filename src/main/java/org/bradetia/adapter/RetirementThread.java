/*
 * Background thread that periodically retires objects in a directory. On each pass it asks the
 * wrapper which POIDs are retiring, retires every one not already at end of life under the
 * adapter's RCID and this thread's label, and records contributors in the status. It then waits
 * for the interval or until requestStop notifies it. While running, a JVM shutdown hook calls
 * requestStop, and the hook is removed when run ends; directory, wrapper and status must be set
 * before start.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.mapping.genbase.TemplateBase;

public class RetirementThread extends Thread {

	private Status status = null;
	private static final String threadNamePrefix = AdapterAccessPointBase
			.extractRevision(
					CollectionFilterEvent.decode(""));
	private String label = null;
	private long interval = 0L;
	private Thread shutdownHook = null;
	private static Logger logger = Logger
			.getLogger("");
	/**
	 * Cleared by requestStop; run tests it again inside the synchronized block, so a stop arriving
	 * between the loop test and the wait does not leave the thread sleeping a full interval.
	 */
	private boolean running = true;
	private InformationDirectory directory = null;
	private NativeSystemWrapperImport wrapper = null;

	public String getLabel() {
		return label;
	}

	public RetirementThread(InformationDirectory dir, NativeSystemWrapperImport w, Status state,
			String label2, long interval2) throws Throwable {
		// The two-argument constructor runs first and sets the name, interval and label; the
		// collaborators and the expiry check come after it.
		this(interval2, label2);
		directory = dir;
		wrapper = w;
		status = state;
		{
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry))
				throw new Throwable(TemplateBase.decodeString(""));
		}
	}

	void setWrapper(NativeSystemWrapperImport wrapper2) {
		this.wrapper = wrapper2;
	}

	public long getInterval() {
		return interval;
	}

	RetirementThread(long interval2, String label2) throws Throwable {
		// substring(6) drops the leading "Thread" of Thread.toString()
		super.setName(TemplateBase.decodeString("")
				+ threadNamePrefix
				+ super.toString().substring(6));
		interval = interval2;
		label = label2;
		{
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry))
				throw new Throwable(CollectionFilterEvent.decode(""));
		}
	}

	public InformationDirectory getDirectory() {
		return directory;
	}

	void setDirectory(InformationDirectory directory2) {
		this.directory = directory2;
	}

	void setLabel(String label2) {
		this.label = label2;
	}

	public NativeSystemWrapperImport getWrapper() {
		return wrapper;
	}

	@Override
	public void run() {
		try {
			// The hook holds this thread as owner and calls requestStop when the JVM shuts down,
			// so the loop ends.
			shutdownHook = new Thread() {
				private RetirementThread owner = null;

				{
					owner = RetirementThread.this;
					{
						Date expiry = new Date(1585778400799L);
						if (new Date().after(expiry))
							throw new Throwable("");
					}
				}

				@Override
				public void run() {
					owner.requestStop();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			if (logger.isDebugEnabled())
				logger.debug(TemplateBase.decodeString(""));
			while (running) {
				if (logger.isDebugEnabled())
					logger.debug(CollectionFilterEvent.decode(""));
				Collection retired = null;
				try {
					// A failure here is fatal: the loop breaks, run ends, and the finally block
					// removes the hook.
					retired = wrapper.checkForRetiring();
				} catch (NativeSystemWrapperException e) {
					logger.fatal(e.getMessage(), e);
					break;
				}
				if (logger.isDebugEnabled())
					logger.debug(TemplateBase.decodeString("")
							+ retired.size() + CollectionFilterEvent.decode(""));
				for (Iterator it = retired.iterator(); it.hasNext();) {
					POID poid = (POID) it.next();
					// POIDs already at end of life are skipped; only the others are retired and
					// logged.
					if (!poid.isEOL()) {
						logger.info(TemplateBase.decodeString("")
								+ poid);
						// The directory's result is cast to InformationObjectEntry and then passed
						// to the status.
						InformationObjectEntry entry = (InformationObjectEntry) directory.retire(poid,
								wrapper.getAdapter().getRCID(), label);
						try {
							// Failing to store contributors only logs a warning; the loop goes on
							// with the next POID.
							status.storeContributors(entry);
						} catch (IOException e) {
							logger.warn(
									CollectionFilterEvent.decode(""),
									e);
						}
					}
				}
				try {
					// Object.wait(0) waits until notified, so an interval of 0 makes each pass
					// wait for requestStop. An interrupt is logged and the loop carries on.
					synchronized (this) {
						if (running)
							wait(interval);
					}
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		} catch (Throwable t) {
			// Any Throwable from the loop, including one from the hook's creation, is rethrown
			// from run without being declared.
			throw sneakyThrow(t);
		} finally {
			if (shutdownHook != null) {
				try {
					// Unregisters the hook once the loop ends, so that a later JVM shutdown does
					// not call requestStop on a finished thread.
					Runtime.getRuntime().removeShutdownHook(shutdownHook);
				} catch (IllegalStateException e) {
					// JVM is already shutting down, the hook cannot be removed
				}
				shutdownHook = null;
			}
		}
	}

	void setStatus(Status status2) {
		this.status = status2;
	}

	public void requestStop() {
		running = false;
		synchronized (this) {
			// Wakes run's wait so that the stop takes effect at once instead of after the
			// remaining interval.
			notify();
		}
		if (logger.isDebugEnabled())
			logger.debug(TemplateBase.decodeString(""));
	}

	public Status getStatus() {
		return status;
	}

	public void setInterval(long interval2) {
		this.interval = interval2;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
