package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.TimeStamp;

	/**
	 event receiver: receive events from information directory and process them.<br>
	                 supports two modes of operation:<br>
	                 in asynchronous mode event occurrences trigger processing of new or modified information<br>
	                 in combined mode event occurrences trigger processing of new or modified information,<br>
	                 and the adapter waits until it has been notified about an event occurrence before<br>
	                 polling (= "combined mode before poll") or looking for notifications<br>
	                 (= "combined mode after poll") for new or modified information
	* @see org.bradetia.directory.event.DirectoryEventListener
	*/
	public abstract class EventReceiver implements DirectoryEventListener
	{
	    private static final Logger log = Logger.getLogger(EventReceiver.class);

	    // wait conditions for retrieval of object from Information Directory
	    public static final byte WAIT_FOR_EVENT_NOWHERE = -1;
	    public static final byte WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY = -2;
	    public static final byte WAIT_FOR_EVENT_AFTER_POLL_OR_NOTIFY = -3;
	    /**
	     * Keyed by a Byte wrapping the byte constant; the static initializer puts in the three
	     * built-in conditions, and registerWaitCondition adds any others.
	     */
	    private static final Map registeredWaitConditions;

	    /** register the wait condition supplied if it is not already registered
	    * @postcondition: description of wait condition is available
	    * @param waitCondition wait condition to register
	    * @param description wait condition description for later access
	    * @exception IllegalArgumentException if wait condition is already registered
	    */
	    public static void registerWaitCondition(byte waitCondition, String description) throws IllegalArgumentException
	    {
		// Lookups box the byte the same way as the stored keys, so Byte equality decides whether a
		// condition is a duplicate.
		Byte waitConditionKey = new Byte(waitCondition);
		if (registeredWaitConditions.containsKey(waitConditionKey))
		    {
			// A duplicate leaves the stored description unchanged; the message shows the
			// description already registered.
			throw new IllegalArgumentException("wait condition " + waitCondition +
							   " already registered: " + registeredWaitConditions.get(waitConditionKey));
		    }
		registeredWaitConditions.put(waitConditionKey, description);
	    }

	    /** returns a map of all wait conditions defined
	     * @return unmodifiable map from wait condition (as Byte) to wait condition description (as String)
	     */
	    public static Map getDefinedWaitPoints()
	    {
		// This is a read-only view of the live map, so conditions registered later also show up in
		// maps returned earlier.
		return Collections.unmodifiableMap(registeredWaitConditions);
	    }

	    // names of valid event response criteria
	    public static final String ERC_POID   = "erc.poid";
	    public static final String ERC_SOURCE_RCID  = "erc.source_rcid";
	    public static final String ERC_STATE  = "erc.state";
	    public static final String ERC_INITIATOR    = "erc.initiator";
	    public static final String ERC_PRIORITY  = "erc.priority";
	    public static final String ERC_TARGET_POID  = "erc.target_poid";
	    /**
	     * Holds the six ERC_* names; setResponseCriterion rejects any property name not in it.
	     */
	    private static final Collection ERC;

	    static
	    {
		Collection ercSet = new HashSet(); 
		ercSet.add(ERC_POID);	ercSet.add(ERC_SOURCE_RCID);	ercSet.add(ERC_STATE);
		ercSet.add(ERC_INITIATOR);	ercSet.add(ERC_PRIORITY);	ercSet.add(ERC_TARGET_POID);
		ERC = Collections.unmodifiableCollection(ercSet);
				     
		// Registers the three predefined conditions, so registerWaitCondition throws for -1, -2 or
		// -3.
		registeredWaitConditions = new HashMap();
		registeredWaitConditions.put(new Byte(WAIT_FOR_EVENT_NOWHERE), "never wait for event");
		registeredWaitConditions.put(new Byte(WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY), "wait for event before poll or notify");
		registeredWaitConditions.put(new Byte(WAIT_FOR_EVENT_AFTER_POLL_OR_NOTIFY), "wait for event after poll or notify");
	    }

	    private Adapter adapter = null;

	    /** name of event category to register for
	     */
	    private String eventCategoryName = null;

	    /** properties: Event Response Criteria (ERC)
	     */
	    private Properties responseCriterion = null;

	    /** minimum age of event to be processed
	     */
	    private TimeStamp since = null;

	    /** wait condition for event occurrence.<br>
	     *  - -1: never wait for event <br>
	     *  - -2: wait before poll or notify <br>
	     *  - -3: wait after poll or notify
	     */
	    private byte waitCondition = WAIT_FOR_EVENT_NOWHERE;
	    /**
	     * List of all adapters waiting for the event to occur.
	     * Modelled as Collection instead of List since the order is of no use here.
	     */
	    private final Collection<WaitThread> waitThreads;

	    // constructors

	     /**
	      * initializing constructor
	      *@param adapter the adapter
	      *@param eventCategoryName the name of the event category to check for event occurrence
	      *@param responseCriterion the event response criteria
	      *@param since  minimum age of event to be processed
	      *@param waitCondition event wait condition
	      */
	    public EventReceiver(Adapter adapter, String eventCategoryName,Properties responseCriterion,TimeStamp since,byte waitCondition)
	    {
		this.adapter = adapter;
		this.eventCategoryName = eventCategoryName;
		// Stored without the name check that setResponseCriterion applies.
		this.responseCriterion = responseCriterion;
		this.since = since;
		this.waitCondition = waitCondition;
		waitThreads = Collections.synchronizedCollection(new ArrayList<WaitThread>());

	    }

	    /** get the event receiver's name
	    * @return event receiver name
	    */
	    public abstract String getName();

	    /** get the event receiver's adapter
	    * @return event receiver's adapter
	    */
	    public Adapter getAdapter()
	    {
		return adapter;
	    }
	    
	    /** get event category name to register for
	     * @return event category name to register for
	     */
	    public String getEventCategoryName()
	    {
		return eventCategoryName;
	    }

	    /**
	     * get responseCriterion which describes the events to be received
	     * @return properties containing the response criterion conditions, names: 
	     * {ERC_POID, ERC_SOURCE_RCID, ERC_STATE, ERC_INITIATOR, ERC_PRIORITY, ERC_TARGET_POID}
	     */
	    public Properties getResponseCriterion()
	    {
		return responseCriterion;
	    }

	    /**
	     * set responseCriterion which describes the events to be received
	     * @param responseCriterion properties containing the response criterion conditions, names: 
	     * {ERC_POID, ERC_SOURCE_RCID, ERC_STATE, ERC_INITIATOR, ERC_PRIORITY, ERC_TARGET_POID};
	     * names are checked if != null
	     * @throws AdapterException if a name is invalid
	     */
	    public void setResponseCriterion(Properties responseCriterion) throws AdapterException
	    {
		if(responseCriterion !=null)
		{
		    // check names
		    if(log.isDebugEnabled())
		    {
			log.debug("checking validity of response criterion conditions ...");
		    }
		    // Every name is checked before the field is assigned, so on an invalid name the
		    // previous criteria stay in force. A null argument skips the check and removes all
		    // criteria.
		    Enumeration rcEnum = responseCriterion.propertyNames();
		    while(rcEnum.hasMoreElements())
		    {
			String name = (String)rcEnum.nextElement();
			if(log.isDebugEnabled())
			{
			    log.debug("\t"+name+"="+responseCriterion.getProperty(name));
			}
			if(!ERC.contains(name))
			{
			    throw new AdapterException("\tinvalid name:"+name);
			}
		    }	
		}
		// ok
		this.responseCriterion = responseCriterion;		
	    }

	    /**
	     * get compare time stamp which is the minimum age assigned to an event (not created before this time)
	     * @return min time stamp for an event
	     */
	    public TimeStamp getSince()
	    {
		return since;
	    }

	    /** get event wait condition
	     * @return event wait condition
	     */
	    public byte getWaitCondition()
	    {
		return waitCondition;
	    }

	    /** set event wait condition
	     * @param waitCondition event wait condition to be set
	     */
	    public void setWaitCondition(byte waitCondition)
	    {
		this.waitCondition = waitCondition;
	    }
	    /**
	     * used by the wait mechanism to add an adapter to be notified about event occurence
	     * @param adapter the adapter which wants to wait for the event to occur
	     */
	    void addWaitingAdapter(AdapterAccessPoint adapter)
	    {
		// The thread is started before it is added, so it may already be blocked when onEvent
		// walks the collection; onEvent releases it with clearWait.
		WaitThread waitThread = new WaitThread(adapter);
		waitThread.start();
		waitThreads.add(waitThread);
		log.info("adapter "+ adapter.getName() + " waiting for event of category \"" +
			 getEventCategoryName()+ "\" to occur ...");
	    }


	    /** react on an occurred event
	    * @see org.bradetia.directory.event.DirectoryEventListener
	    * @param infoDir
	    * @param scope
	    * @param event
	    */
	    public void onEvent(InformationDirectory infoDir,
				DirectoryEntry scope, Event event)
		throws AdapterException
	    {
		if(log.isDebugEnabled())
		{
		    log.debug("received event " + event.getPOID() + " (scope=" + scope +
			      "infoDir=" + infoDir.getServerURI() + ")");
		}

		// check whether the arrived event matches the response criteria
		// 1. check name of event category
		if(log.isDebugEnabled())
		{
		    
		    log.debug("checking event category name , expected: " + eventCategoryName +
			      ", found: "+(event.getCategory() != null ? event.getCategory().getName() : null));
		}
		// The category name match is mandatory. Every criterion below can only turn applicable
		// from true to false, never back.
		boolean applicable = eventCategoryName.equals(event.getCategory().getName());
		// OK, we are done with the mandatory check
		// are there any responseCriteria to be checked?
		if(responseCriterion != null)
		{
		    
		    if(log.isDebugEnabled())
		    {
			log.debug("checking response criterion erc.poid, expected: " + 
				  responseCriterion.getProperty(ERC_POID) +
				  ", found: "+event.getPOID());
		    }
		    // A criterion missing from the properties imposes no constraint. erc.poid is compared
		    // with the full ID, whereas erc.source_rcid below is compared with the RCID part only.
		    String value = responseCriterion.getProperty(ERC_POID);
		    if(value != null)
		    {
			applicable = applicable && value.equals(event.getPOID().getFullID());
		    }

		    
		    if(log.isDebugEnabled())
		    {
			log.debug("checking response criterion erc.source_rcid, expected: " + 
				  responseCriterion.getProperty(ERC_SOURCE_RCID) +
				  ", found: "+(event.getPOID() != null ? event.getPOID().getRCID() : null));
		    }
		    value = responseCriterion.getProperty(ERC_SOURCE_RCID);
		    if(value != null)
		    {
			applicable = applicable && event.getPOID() != null && value.equals(event.getPOID().getRCID());
		    }

		    
		    if(log.isDebugEnabled())
		    {
			log.debug("checking response criterion erc.state, expected: " + 
				  responseCriterion.getProperty(ERC_STATE) +
				  ", found: "+(event.getState() != null ? event.getState().getName() : null));
		    }
		    value = responseCriterion.getProperty(ERC_STATE );
		    if(value != null)
		    {
			applicable = applicable && event.getState() != null && value.equals(event.getState().getName());
		    }
		    
		    if(log.isDebugEnabled())
		    {
			log.debug("checking response criterion erc.initiator, expected: " + 
				  responseCriterion.getProperty(ERC_INITIATOR) +
				  ", found: "+(event.getInitiator() != null ? event.getInitiator().getName() : null));
		    }
		    value = responseCriterion.getProperty(ERC_INITIATOR);
		    if(value != null)
		    {
			applicable = applicable && event.getInitiator() != null && value.equals(event.getInitiator().getName());
		    }

		    
		    if(log.isDebugEnabled())
		    {
			log.debug("checking response criterion erc.priority, expected: " + 
				  responseCriterion.getProperty(ERC_PRIORITY) +
				  ", found: "+event.getPriority());
		    }
		    value = responseCriterion.getProperty(ERC_PRIORITY);
		    if(value != null)
		    {
			// Priority is matched on its string form, e.g. the criterion value "3" matches a
			// priority whose toString() is "3".
			applicable = applicable && event.getPriority() != null && value.equals(event.getPriority().toString());
		    }
		    
		    value = responseCriterion.getProperty(ERC_TARGET_POID);
		    if(value != null)
		    {
			if(log.isDebugEnabled())
			{
			    log.debug("NEED METHOD TO CHECK IS_A RELATIONSHIP BETWEEN POIDS");
			}
		    }
		}
		if(log.isDebugEnabled())
		{
		    log.debug("received event is " + (applicable?"":"NOT ") + "applicable" );
		}
		// if applicable then do something
		if(applicable)
		{
		    log.info("notified about event " + event.getPOID());
		    // Customized processing runs before the waiting threads are released, so waiters
		    // resume only after it has returned. If it throws, they stay waiting until a later
		    // applicable event.
		    onEventCustomized(infoDir, scope, event);
		    // now check whether there are any threads to be notified
		    if(waitThreads != null)
		    {
			// do the notify to resume execution of all
			// waiting threads connected with this event
			// can't do simply a waitThreads.clear()
			// since the wait threads reside in a state
			// which can't be recovered due to a not finished
			// wait() statement
			synchronized(waitThreads)
			{
			Iterator waitThreadIter = waitThreads.iterator();

			while(waitThreadIter.hasNext())
			{
			    WaitThread waitThread = (WaitThread)waitThreadIter.next();
			    // Each thread is removed before it is notified, so this loop releases it once;
			    // threads added after the loop wait for the next applicable event.
			    waitThreadIter.remove();
			    if(log.isDebugEnabled())
			    {
				log.debug("notifying " + waitThread.getName() +" ...");
			    }
			    waitThread.clearWait();
			}
			}
		    }
		}
	    }

	    /** customized reactions on an occurred event - implemented by customized Receivers
	    * @see org.bradetia.directory.event.DirectoryEventListener
	    * @param infoDir
	    * @param scope
	    * @param event
	    * @throws AdapterException if failed
	    */
	    protected abstract void onEventCustomized(InformationDirectory infoDir,
					 DirectoryEntry scope, Event event)
		throws AdapterException;


	    void register(Project project)
	    {
		if(log.isDebugEnabled())
		{
		    log.debug("registering event receiver with information directory ...");
		}
		// The event category is looked up by name in the project, and getSince() gives the minimum
		// event age passed with the registration.
		project.addEventListener(this,project.getEventCategory(eventCategoryName), getSince());
	    }


	    /** unregister from information directory, counterpart of method register
	    * @modifies project
	    */
	    void unregister(Project project)
	    {
		if(log.isDebugEnabled())
		{
		    log.debug("unregistering event receiver from information directory ...");
		}
		// Removes this receiver as listener only; threads still in waitThreads are not released by
		// this.
		project.removeEventListener(this);
	    }



	    /**
	     * static helper class which waits for some event to occur
	     */
	    static class WaitThread extends Thread
	    {
	        private static final Logger log = Logger.getLogger("org.bradetia.adapter.EventReceiver.WaitThread");
		static long count = 0;
		// status of this thread - in wait state or not
		private boolean waiting = false;
		// set by clearWait() under the monitor, so a release before the wait is not lost
		private boolean released = false;
		// monitor for wait() and notify()
		private final Object monitor = new Object();
		WaitThread(AccessPoint adapter)
		{
		    // Thread.toString() has the form "Thread[Thread-3,5,main]"; dropping the first six
		    // characters gives a name like "<adapter name>-Wait[Thread-3,5,main]".
		    setName(adapter.getName()+"-Wait"+(toString()).substring(6));
		}
		/**
		   get waiting state of the thread<br>
		   @postcondition return == waiting
		   @return the waiting state
		  */
		boolean isWaiting()
		{
		    return waiting;
		}
		/**
		   set the waiting state true and calls method wait()<br>
		   @postcondition waiting == true
		  */
		void setWait()
		{
		    // An interrupt ends the wait just like a notify; the exception is swallowed and run()
		    // then lets the thread terminate.
		    try
		    {
			if(log.isDebugEnabled())
			{
			    log.debug(getName()+" waiting ...");
			}
			waiting = true;
			synchronized(monitor)
			{
			    while(!released)
			    {
				monitor.wait();
			    }
			}
		    }
		    catch(InterruptedException i)
		    {
		    }
		}
		/**
		   terminate wait for the thread - call notify and set the waiting state
		   false.
		   @postcondition waiting == false
		  */
		void clearWait()
		{
		    synchronized(monitor)
		    {
			// notify() is enough because only setWait() waits on this private monitor.
			released = true;
			monitor.notify();
		    }
		    waiting = false;
		    if(log.isDebugEnabled())
		    {
			log.debug(getName()+" notified");
		    }
		}

		@Override
		public void run()
		{
		    if(log.isDebugEnabled())
		    {
			log.debug("wait thread " + getName() + " starting");
		    }
		    // The thread's whole life is this one wait; it ends after clearWait() or an interrupt.
		    setWait();
		    if(log.isDebugEnabled())
		    {
			log.debug("wait thread " + getName() + " terminating");
		    }
		}
	    }    
	}
