/*
 * Serves as the base for adapters that subscribe to an information directory and process each
 * update it delivers. Listeners are registered before start. afterStart attaches them to the
 * project and subscribes, and afterStop waits for a running update, unsubscribes and detaches
 * them. Each update goes through dispatchUpdate. Listeners in state -2 get a worker started, and
 * the ready flag drops while process, dispatchEntries and apply run in that order. The flag is
 * then restored and state -3 listeners are started.
 */
package org.bradetia.adapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileHandlerException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.Subscriber;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.mapping.genbase.TemplateBase;

public abstract class SubscriberAdapter extends NativeExportAdapter 
implements Subscriber {
	
	private static final Logger log = Logger.getLogger(SubscriberAdapter.class);
	
	private String filter;
	/**
	 * False only while dispatchUpdate runs the processing steps; afterStop polls it and locks on
	 * it.
	 */
	private final AtomicBoolean ready; 
	private boolean synchronous = false;
	/**
	 * A synchronized list of AbstractEventAdapter instances; addListener and removeListener refuse
	 * changes once the adapter has started.
	 */
	private Collection listeners;
	/**
	 * Set to the construction time, and setStartTime may replace it.
	 */
	long startTime;

	public SubscriberAdapter(URI serverUri, String userId, char[] passwd,
			String rootAdmin, boolean secureSocket,
			NativeSystemWrapperExport writer, ReplicationImportListener importListener, 
			AbstractEventAdapter exceptionListener, AdapterBase base) 
	throws AdapterException { 
		super(serverUri, userId, passwd, rootAdmin, secureSocket, writer, 
				importListener, base);
		ready=new AtomicBoolean(true);
		listeners=Collections.synchronizedList(new ArrayList());
		filter="";
		startTime=System.currentTimeMillis();
		// A null exception listener is skipped rather than passed on, where addListener would only
		// log a warning.
		if (exceptionListener!=null)
			addListener(exceptionListener);
		// refuse to run past the expiry date
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry)) {
				throw new Throwable(FileHandlerException.A(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	protected abstract void apply(InformationDirectory idir, Project pro, List<InformationObjectEntry> variable) 
	throws AdapterException;

	public SubscriberAdapter(URI serverUri, String userId, char[] passwd,
			String rootAdmin, boolean secureSocket,
			NativeSystemWrapperExport writer) 
	throws AdapterException {
		// Passes null for the import listener, exception listener and base; the expiry check then
		// runs again after the delegated constructor's check.
		this(serverUri, userId, passwd, rootAdmin, secureSocket, writer, null, null, null);
		// refuse to run past the expiry date
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry)) {
				throw new Throwable(TemplateBase.A(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public boolean isSynchronous() {
		return synchronous;
	}

	@Override
	protected void afterStart() {
		// Listeners are attached before subscribing, so they are in place when the directory
		// starts delivering updates.
		for (Iterator iter=listeners.iterator(); iter.hasNext();) {
			AbstractEventAdapter ea = (AbstractEventAdapter) iter.next();
			ea.attach(getProject());
		}
		if (log.isDebugEnabled()) {
			log.debug(FileHandlerException.A(""));
		}
		getInfoDir().subscribe(this);
		if (log.isDebugEnabled()) {
			log.debug(TemplateBase.A(""));
		}
		
	}
	
	public final void addListener(AbstractEventAdapter nel) {
		// Registration is allowed only before start, since afterStart attaches listeners just
		// once.
		if (isStarted()) {
			throw new AdapterException(FileHandlerException.A(""));
		}
		if (nel==null) {
			log.warn(TemplateBase.A(""));
			return;
		}
		log.info(TemplateBase.A("")+ 
			(listeners.size()>0?FileHandlerException.A(""):"")+
			TemplateBase.A("")+nel.getKind());
		// The listener's category must exist among the project's event categories; otherwise the
		// error is logged and thrown, and nothing is added.
		if (getProject().getEventCategory(nel.getCategoryName())==null) {
			String errmsg=FileHandlerException.A("")+nel.getCategoryName()+TemplateBase.A("")+getProject().getCommonName();
			log.error(errmsg);
			throw new AdapterException(errmsg);
		}
		listeners.add(nel);
		if (log.isDebugEnabled()) {
			log.debug(FileHandlerException.A(""));
		}
	}

	public void setSynchronous(boolean sync) {
		synchronous = sync;
	}
	
	/** The directory's Subscriber callback; hands on to onUpdate. */
	public void notify(InformationDirectory id, Project p, List l) {
		onUpdate(id, p, l);
	}

	public void onUpdate(InformationDirectory id, Project p, List l) {
		// In synchronous mode, updates are serialized on this object, so two directory callbacks
		// cannot run dispatchUpdate at once. Otherwise concurrent callbacks run side by side.
		if (synchronous) {
			synchronized (this) {
				dispatchUpdate(id, p, l);
			}
		} else {
			dispatchUpdate(id, p, l);
		}
	}
	
	@Override
	protected void afterStop() {
		// wait for a running update to complete; an interrupt stops the waiting
		while (!ready.get()) {
			log.info(FileHandlerException.A(""));
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException ie) {
				break;
			}
		}
		// Locking on ready keeps unsubscribing and detaching from interleaving with
		// dispatchUpdate's flag changes.
		synchronized(ready) {
			if (log.isDebugEnabled()) {
				log.debug(TemplateBase.A(""));
			}
			getInfoDir().unsubscribe(this);
			if (log.isDebugEnabled()) {
				log.debug(FileHandlerException.A(""));
			}
			for (Iterator iter=listeners.iterator(); iter.hasNext();) {
				AbstractEventAdapter ea = (AbstractEventAdapter) iter.next();
				ea.detach(getProject());
			}
		}
	}
	
	public void notifyListeners(byte state) {
		for (Iterator iter=getListeners().iterator(); iter.hasNext();) {
			AbstractEventAdapter lst;
			// Only listeners whose state byte equals the argument get a worker started with this
			// adapter. For example, -2 picks the before-update listeners and -3 the after-update
			// ones.
			if ((lst=(AbstractEventAdapter) iter.next()).getState()==state) {
				lst.startWorker(this);
			}
		}
	}
	
	protected abstract void process(InformationDirectory id, Project p, List<InformationObjectEntry> l) throws AdapterException;

	public void setFilter(String fltr) {
		filter=fltr;
	}
	
	public void removeListener(AbstractEventAdapter nel) {
		if (isStarted()) {
			throw new AdapterException(TemplateBase.A(""));
		}
		if (nel==null) {
			log.warn(TemplateBase.A(""));
			return;
		}
		log.info(FileHandlerException.A("")+nel.getKind()+TemplateBase.A(""));
		// Removing a listener that is not registered only logs a warning.
		if (listeners.contains(nel)) {
			listeners.remove(nel);
		} else {
			log.warn(FileHandlerException.A(""));
		}
	}
	
	private void dispatchUpdate(InformationDirectory id, Project p, List<InformationObjectEntry> l) throws AdapterException {
		// An update from a directory at a different server URI is logged and dropped, and no
		// listener is notified.
		if (! id.getServerURI().equals(getInfoDir().getServerURI())) {
			log.error(FileHandlerException.A(""));
			log.error(TemplateBase.A("")+getInfoDir().getServerURI());
			log.error(FileHandlerException.A("")+id.getServerURI());
			log.error(TemplateBase.A(""));
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(FileHandlerException.A("") +l.size()+TemplateBase.A("")+p.getCommonName() +
				FileHandlerException.A("")+getInfoDir().getServerURI()+TemplateBase.A(""));
		}
		// state -2: before the update, state -3: after the update
		notifyListeners((byte) -2);
		synchronized(ready) {
			ready.set(false);
		}
		// The finally block restores ready even when process, dispatchEntries or apply throws, so
		// afterStop stops waiting. In that case the exception propagates and the -3 listeners are
		// not notified.
		try {
			process(id, p, l);
			dispatchEntries(l);
			apply(id, p, l);
		} finally {
			synchronized(ready) {
				ready.set(true);
			}
		}
		notifyListeners((byte) -3);
	}
	// convenience methods
	
	public String getFilter() {
		return filter;
	}

	@Override
	final public AdapterType getMode() {
		return AdapterType.SUBSCRIBER;
	}

	public void setStartTime(long l) {
		startTime=l;
	}
	
	public Collection getListeners() {
		return listeners;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
