package org.bradetia.adapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.Subscriber;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;

/**
 * An export adapter used to subscribe and retrieve information objects from an 
 * information directory.
 * The information directory notifies this subscriber about new information
 * objects, which are then handed on via <code>putIOEs</code>.
 * Configured <code>EventReceiver</code> instances are informed about this
 * subscriber at the wait points of a notification.
 * 
 * @see InformationDirectory
 * @see Subscriber
 */
public abstract class SubscriberBase extends ExportAdapterBase implements Subscriber {
	
	/**
	 * Only the notification path logs at debug level; every debug call is guarded so that message
	 * strings are not built when debug is off.
	 */
	private static final Logger log = Logger.getLogger(SubscriberBase.class);
    
    private boolean syncNotify = false; // if true wrap notify call in synchronized(this)
    
    /**
     * True while no notification is between prepareNotify and finalizeNotify. stop1 polls it, and
     * both sides flip or read it under its own monitor.
     */
    private final AtomicBoolean stoppable = new AtomicBoolean(true);

	/**
	 * Receivers can only be added or removed before start, so while the subscriber runs the
	 * iterations in start1, stop1 and waitPoint see a fixed list.
	 */
	private Collection eventReceivers = Collections.synchronizedList(new ArrayList());;

    /**
     * A filter in LDAP search filter syntax. setFilter replaces it as given, with no check.
     */
    private String condition = "(objectClass=tgisInformationObject)";

    // the start time of the subscription, defaults to the construction time
    long startTime = System.currentTimeMillis();


    /**
     * Creates a new subscriber without receiver, event receiver and retriever.
     * Subclasses must properly implement <code>prepareNotify</code> and 
     * <code>finalizeNotify</code> in order to also initialize classes that are
     * required depending on the actual peculiarities of their usage.
     * 
     * @see #prepareNotify(InformationDirectory, Project, List)
     * @see #finalizeNotify(InformationDirectory, Project, List)
     * 
     * @param infoDirServerURI the URI of the information directory to be used;
     * may be <code>null</code>
     * @param infoDirServerUid the uid used to authenticate with the information
     * directory; may be <code>null</code>, when anonymous access is sufficient
     * @param infoDirServerPwd the pasword correspondig to the uid above;
     * may be <code>null</code>, when anonymous access is sufficient  
     * @param projName the common name of the project that is used in this 
     * subscriber
     * @param ignoreStatus indicates that existing status information should 
     * be ignored
     * @param sysWrp the native system wrapper used to export information 
     * objects; must not be <code>null</code>
     */
    public SubscriberBase(URI infoDirServerURI,
                          String infoDirServerUid,
                          char[] infoDirServerPwd,
                          String projName,
                          boolean ignoreStatus,
                          NativeSystemWrapperExport sysWrp) throws AdapterException {
    	
        // All three optional collaborators are null, so no event receiver is registered at
        // construction.
        this(infoDirServerURI, infoDirServerUid, 
        		infoDirServerPwd, projName, ignoreStatus, sysWrp, null, null, null);
    }

    
    /**
     * Creates a new subscriber and adds the provided event receiver if it
     * is not null.
     * Subclasses must properly implement <code>prepareNotify</code> and 
     * <code>finalizeNotify</code> in order to also initialize classes that 
     * are required depending on the actual peculiarities of their usage.
     * 
     * @see #prepareNotify(InformationDirectory, Project, List)
     * @see #finalizeNotify(InformationDirectory, Project, List)
     * 
     * @param infoDirServerURI the URI of the information directory to be used;
     * may be <code>null</code>
     * @param infoDirServerUid the uid used to authenticate with the information
     * directory; may be <code>null</code>, when anonymous access is sufficient
     * @param infoDirServerPwd the pasword correspondig to the uid above;
     * may be <code>null</code>, when anonymous access is sufficient 
     * @param projName the common name of the project that is used in this 
     * subscriber
     * @param ignoreStatus indicates that existing status information should 
     * be ignored
     * @param sysWrp the native system wrapper used to export information 
     * objects; must not be <code>null</code>
     * @param receiver a receiver dealing with the incoming objects; 
     * may be <code>null</code>
     * @param eventReceiver a receiver for event objects (dispatching to 
     * configured event listeners); may be <code>null</code>
     * @param retriever a retriever; may be <code>null</code>
     */
    public SubscriberBase(URI infoDirServerURI,
                          String infoDirServerUid,
                          char[] infoDirServerPwd,
                          String projName,
                          boolean ignoreStatus,
                          NativeSystemWrapperExport sysWrp,
                          Receiver receiver,
                          EventReceiver eventReceiver,
                          RetrieverBase retriever) throws AdapterException {

    	super(infoDirServerURI, infoDirServerUid, 
    			infoDirServerPwd, projName, ignoreStatus, sysWrp, receiver, retriever);
    
        // This must come after super(...), because addEventReceiver looks up the category in
        // getProject(). An unregistered category makes the constructor throw AdapterException.
        if (eventReceiver != null) {
            addEventReceiver(eventReceiver);
        }
    }

    
    // this returns the mode this adapter is operating in
    @Override
    public final AdapterType getMode() {
        // Fixed for every subclass, since the method is final.
        return AdapterType.SUBSCRIBER;
    }

    /**
     * Sets the condition for filtering object subscriptions
     * 
     * @param condition the condition a string
     * @see #getFilter
     */
    public void setFilter(String condition) {
    	this.condition = condition;
    }

    /**
     * Gets the condition for filtering object subscriptions
     * 
     * @see #setFilter
     * @return the condition a string
     */
    public String getFilter() {
    	return condition;
    }

    /**
     * Sets the time from which objects shall be included
     * in the subscription.
     * 
     * @param startTime the start time in milli seconds since 
     * January 1, 1970, 00:00:00 UTC
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the time from which objects are included
     * in the subscription
     * 
     * @see #setStartTime
     * @return the start time, defaults to the time this 
     * subscriber was created, in milli seconds
     * since January 1, 1970, 00:00:00 UTC
     */
    public long getStartTime() {
        return startTime;
    }

    /*
     * inform all the event receivers about this adapter,
     * then register with the directory
     */
    @Override
    protected void start1() {
        // inform all event receivers about the new adapter to wait for
        Iterator eventReceiverIter = this.eventReceivers.iterator();
        // Receivers learn about the project before subscribe() is called, so they are already
        // registered when the first notification can arrive.
        while (eventReceiverIter.hasNext()) {
            EventReceiver eventReceiver = (EventReceiver)eventReceiverIter.next();
            eventReceiver.register(getProject());
        }
        // register as a subscriber with the information directory
        if (log.isDebugEnabled()) {
            log.debug("register with information directory as a subscriber ...");
        }
        // From here on the directory may call notify on another thread.
        getInfoDir().subscribe(this);
        if (log.isDebugEnabled()) {
            log.debug("done.");
        }
    }


    /*
     * synchronized with notifyInvoke
     */
    @Override
    protected void stop1() {
        // wait until the notification callback has terminated
        while (! this.stoppable.get()) {
            // This polls every 5 s rather than waiting on a signal. Stopping is delayed for as
            // long as a notification runs prepareNotify, putIOEs and finalizeNotify.
            log.info("waiting for subscriber to become stoppable ...");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                // An interrupt ends the wait early, and the subscriber is unsubscribed even if a
                // notification is still in progress.
                break;
            }
        }
        synchronized (this.stoppable) {
            // unregister as a subscriber with the information directory
            if (log.isDebugEnabled()) {
                log.debug("un-register from information directory as a subscriber ...");
            }
            // Unsubscribing happens before the receivers are unregistered, which reverses the
            // order used in start1.
            getInfoDir().unsubscribe(this);
            if (log.isDebugEnabled()) {
                log.debug("done.");
            }

            // now unregister with all the event receivers
            Iterator eventReceiverIter = this.eventReceivers.iterator();
            while (eventReceiverIter.hasNext()) {
                EventReceiver eventReceiver = (EventReceiver)eventReceiverIter.next();
                eventReceiver.unregister(getProject());
            }
        }
    }


    /*
     * get the flag indicating whether notifications
     * are synchronized on this instance
     * 
     * @return the flag, false by default
     */
    public boolean getNotifySynchronization() {
        return syncNotify;
    }

    /*
     * set the flag indicating whether notifications
     * are synchronized on this instance
     * 
     * @param syncNotify the flag
     */
    public void setNotifySynchronization(boolean syncNotify) {
        // The flag is read on every notify call, so a change applies from the next notification
        // on.
        this.syncNotify = syncNotify;
    }
    
    // this is the central callback used by the information directory ...
    // it will be redirected to notifyInvoke. Here
    // the access it optionally synchronized
    public void notify(InformationDirectory infoDir,
                       Project project,
                       List ioEntries) {

        // When set, notifications on this instance run one at a time. They also exclude any other
        // code that synchronizes on this object.
        if (syncNotify) {
            synchronized(this) {
               notifyInvoke(infoDir, project, ioEntries); 
            }
        } else {
            // notifyInvoke declares AdapterException while notify does not, so AdapterException
            // must be unchecked and reaches the directory's calling thread.
            notifyInvoke(infoDir, project, ioEntries);
        } /* if */
    }
    
    private void notifyInvoke(InformationDirectory infoDir,
           Project project,
           List<InformationObjectEntry> ioEntries)
    throws AdapterException {
    	/* infoDir
    	 * the information directory from which this objects
    	 * has become visible (must be the one this export 
    	 * adapter is associated to)
    	 * project
    	 * the project within this notification has happened
    	 * ioEntries
    	 * the informationObjectEntrys representing the
    	 * objects made visible)
    	 */

    	// make sure the information directory is correct ...
    	if (! infoDir.getServerURI().equals(getInfoDir().getServerURI())) {
    		// The check compares server URIs, not instances. On a mismatch no wait point fires and
    		// the entries are dropped.
    		log.error("notified from information directory different from the one registered with");
    		log.error("registered with: "+getInfoDir().getServerURI());
    		log.error("notified from:   "+infoDir.getServerURI());
    		log.error("doing nothing with these entries");
    		return;
    	} /* if */

    	if (log.isDebugEnabled()) {
    		// ioEntries must be non-null here, since size() is called on it.
    		log.debug("notified about "+ioEntries.size()+" new entries (project="+project.getCommonName()+"infoDir="+getInfoDir().getServerURI()+")");
    	} /* if */

    	// let the event receivers waiting on this condition know about this adapter
    	waitPoint(EventReceiver.WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY);

    	// witihin prepareNotify and finalizeNotify no stopping is allowed
    	synchronized (this.stoppable) {
    		// From here until the flag is reset, stop1 keeps waiting.
    		this.stoppable.set(false);
    	}

    	try {
    		// prepare for receiving the notified objects
    		prepareNotify(infoDir, project, ioEntries);

    		// hand on the notified entries
    		putIOEs(ioEntries);

    		// finalize post notify action(s)
    		finalizeNotify(infoDir, project, ioEntries);
    	} finally {
    		// now the subscriber may be allowed to stop again
    		synchronized (this.stoppable) {
    			this.stoppable.set(true);
    		}
    	}

    	// let the event receivers waiting on this condition know about this adapter
    	waitPoint(EventReceiver.WAIT_FOR_EVENT_AFTER_POLL_OR_NOTIFY);
    }


   
    // =====================================================================
    // event receiver handling


    /**
     * Gets all event receivers currently associated with this subscriber.
     * 
     * @return the configured event receivers as a Collection; 
     * may be empty if no event receiver has been configured. 
     */
    public Collection getEventReceivers() {
        // This returns the live synchronized list, not a copy. Changes made through it bypass the
        // started check and the event category check.
        return this.eventReceivers;
    }

    /**
     * Adds an event receiver and makes sure <code>getEventCategoryName()</code>
     * of the event receiver is a registered event category of the project.
     * Currently the access is restricted to the configuration phase (before starting 
     * the subscriber).
     * 
     * @param eventReceiver the event receiver 
     * @throws AdapterException if the method is called in started state
     * or the event category is not registered with the project. 
     */
    public final void addEventReceiver(EventReceiver eventReceiver)
    throws AdapterException {
        // Receivers may only change before start, which keeps the list stable while notifications
        // iterate it.
        if (isStarted()) {
            throw new AdapterException(
                "cannot add event receiver to a running subscriber");
        }
        if (eventReceiver != null) {
            log.info("configuring subscriber to use "+
                     (this.eventReceivers.size()>0 ? "additional " : "")+
                     "event receiver "+eventReceiver.getName());

            EventCategory ec = getProject().getEventCategory(eventReceiver.getEventCategoryName());
            if (ec != null) {

                // The list allows duplicates, so adding the same receiver twice registers it
                // twice, and it gets the adapter twice at matching wait points.
                this.eventReceivers.add(eventReceiver);
                if (log.isDebugEnabled()) {
                    log.debug("event receiver configuration done.");
                }

            } else {

                String msg = "event category "+eventReceiver.getEventCategoryName()+
                                  " not registered with project "+getProject().getCommonName();
                log.error(msg);
                throw new AdapterException(msg);

            }

        } else {

            // A null receiver is ignored with a warning rather than rejected.
            log.warn("trying to add a null object as event receiver");

        }    	
    }

    /**
     * Removes an event receiver from the list of configured event receivers.
     * Currently the access is restricted to the configuration phase (before starting 
     * the subscriber).
     * 
     * @param eventReceiver the event receiver
     * @throws AdapterException if the method is called in started state. 
     */
    public void removeEventReceiver(EventReceiver eventReceiver)
    throws AdapterException {
        if (isStarted()) {
            throw new AdapterException(
                "cannot remove event receiver from a running subscriber");
        }

        if (eventReceiver != null) {

            log.info("configuring subscriber to not further use event receiver "+
                     eventReceiver.getName()+" ...");
            if (this.eventReceivers.contains(eventReceiver)) {

                // List.remove drops only the first occurrence of a receiver added more than once.
                this.eventReceivers.remove(eventReceiver);

            } else {

                log.warn("trying to unregister not registered event receiver");

            }

        } else {

            log.warn("trying to remove a null object as event receiver");

        }    	
    }


    /**
     * Adds this subscriber as a waiting adapter to all configured
     * event receivers whose wait condition equals the given one.
     * 
     * @param waitCondition the wait condition
     * 
     * @see EventReceiver#getWaitCondition
     */
    public void waitPoint(byte waitCondition) {
        // Matching uses exact byte equality of the wait condition. One call may add this adapter
        // to several receivers.
        Iterator eventReceiverIter=getEventReceivers().iterator();
        while (eventReceiverIter.hasNext()) {
            EventReceiver eventReceiver = (EventReceiver)eventReceiverIter.next();
            if (eventReceiver.getWaitCondition()==waitCondition) {
                eventReceiver.addWaitingAdapter(this);
            }
        }
    }


    /**
     * Should be implemented by subclasses in order to prepare
     * everything required before the notified entries are handled.
     * 
     * @param infoDir the information directory that has notified
     * this subscriber; must not be <code>null</code>
     * @param project the project of the notification; 
     * must not be <code>null</code>
     * @param ioEntries the notified <code>List<InformationObjectEntry></code>
     * @throws AdapterException thrown if something went wrong
     * during preparing
     */
    abstract protected void prepareNotify(InformationDirectory infoDir,
                                          Project project,
                                          List<InformationObjectEntry> ioEntries) 
    throws AdapterException;


    /**
     * Should be implemented by subclasses in order to finalize
     * all mechanisms used for handling the notified entries.
     * 
     * @param infoDir the information directory that has notified
     * this subscriber; must not be <code>null</code>
     * @param project the project of the notification; 
     * must not be <code>null</code>
     * @param ioEntries the notified <code>List<InformationObjectEntry></code>;
     * must not be <code>null</code>
     * @throws AdapterException thrown if something went wrong
     * during finalizing
     */
    abstract protected void finalizeNotify(InformationDirectory infoDir,
                                           Project project,
                                           List<InformationObjectEntry> ioEntries) 
    throws AdapterException;

}
