package org.bradetia.adapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.DirectoryCommunicationException;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

/**
*  The Advertiser monitors a list of <code>InformationObject</code> instances
*  that need to be added to the <code>IFMISInfoDir</code>.
*  The  Advertiser publishes the remote facades to of these objects
*  and sends an event to notify its advertisement.
*/
class Advertiser extends Thread {

	private static final Logger log = Logger.getLogger(Advertiser.class);

	private InformationDirectory infoDir = null;
	private Context context = null;
	private Publisher publ = null;
	private ObjectSet targetOs = null;
	private Map osMap = null;
	private List ioAndEventList = null;
	private Status status = null;
	private volatile boolean keepRunning = true;	
	private StopAdvertiser shutdownHook = null;
	private Exception exceptionDuringRun = null;

	/**
	* Constructor
	* 
	* @param infoDir Interface to the infoobjectdirectory
	* @param context the EARM-context to be used to store infoobjects in
	* @param publ infoobject publisher
	* @param ignoreStatus when set to true then no status is kept
	* @param ioAndEventList list of information objects and events to be processed
	*/
	Advertiser(InformationDirectory infoDir, Context context, Publisher publ, boolean ignoreStatus, List ioAndEventList) {
		super();
		// This drops the leading "Thread" from Thread.toString(), so "Thread[Thread-3,5,main]"
		// becomes "Advertiser[Thread-3,5,main]".
		setName("Advertiser" + this.toString().substring(6));
		
		this.infoDir = infoDir;
		this.context = context;
		this.publ = publ;
		this.ioAndEventList = ioAndEventList;
		try {
			// If the replica object set cannot be created, the constructor fails with an
			// AdapterException.
			targetOs = infoDir.getOSR().getInstance("TGEB", getClass().getName()+"_", ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
		} catch(IOException ioe) {
			log.fatal("when creating object set: "+ioe.getMessage());
			throw new AdapterException("when creating object set", ioe);
		}
		osMap = new HashMap();
		// When status is ignored, status stays null and every later status call is skipped.
		if (!ignoreStatus) {
			status = new Status(
				publ.getRCID(), publ.getApplication(), 
				publ.getApplicationRevision(), publ.getTarget(), 
				this.infoDir, this.context, false );
		}
	}
	
	/**
	* Constructor
	* 
	* @param infoDir Interface to the infoobjectdirectory
	* @param context the EARM-context to be used to store infoobjects in
	* @param publ infoobject publisher
	* @param ioAndEventList list of information objects and events to be processed
	*/
	Advertiser(InformationDirectory infoDir, Context context, Publisher publ, List ioAndEventList) {
		this(infoDir, context, publ, false, ioAndEventList);
	}
	
	/**
	* Returns the temporary object set assotiated with this advertiser
	*/
	public ObjectSet getTargetOs() {
		return targetOs;
	}

	/**
	* Returns the temporary object set map assotiated with this advertiser
	* 
	* the map links poids and object sets
	*/
	public Map getTargetOsMap() { 
		return osMap; 
	}

	/**
	*  Run method.
	*
	*  The run-method operates in an infinite loop.
	*  The loop finishes if that there is nothing more to be advertised and advertising is disabeld
	*  ({@link #pleaseStop()}).
	*  Each loop pass comprises sending an event to the Infodirectory, advertising an InformationObject
	*/
	public void run() {
		// At VM shutdown the hook only asks this thread to stop. The finally block unregisters the
		// hook again.
		shutdownHook = new StopAdvertiser(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		try {
			if(log.isDebugEnabled())log.debug("advertiser thread is running ...");

			for(;;) {
				// A stop request ends the loop only once the list is empty, so queued entries are
				// still processed first.
				if(!keepRunning) {
					if (ioAndEventList.size() == 0) {
						if(log.isDebugEnabled()) log.debug("advertiser thread stopped");
						break;
					}
					if(log.isDebugEnabled())log.debug("advertiser asked to terminate, but " + ioAndEventList.size() + " entries left in list ... continuing");
				}
				
				// Take out the first element in the list
				if(ioAndEventList.size() > 0) {
					POID poid = null;
					try {
						Object entry = null;
						// The head entry is only read here and stays in the list until processing
						// ends, so other threads may keep appending under the list lock.
						synchronized(ioAndEventList) {
							entry = ioAndEventList.get(0);
						}
						if(log.isDebugEnabled())
							log.debug("received " + entry);
						
						// test if it is an event
						if(entry instanceof EventData) {
							// in case of an Event we try to send it
							// several times if we receive a DirectoryCommunicationException
							int retriesOnDCException = 0;
							EventData eventData = (EventData)entry;
							Event ev = null;
							// Each failure with a retryable cause sleeps 1 s and bumps the
							// counter. The first failure gives 1 and a retry; the second gives 2
							// and throws. That means two attempts at most.
							for(;;) { // Anfang von for loop III fuer den FALL, dass zugrundeliegende Exception ist: DirectoryCommunicationException
								try {
									ev = eventData.sendEvent(context, publ);
									if(log.isDebugEnabled())
										log.debug ("EVENT " + ev.getPOID());
								} catch (DirectoryException de) {
									// abhaengig von zugrundeliegender Exception decken wir Fall III auf 
									Throwable hiddenExc = de.getCause();
									// Only these two underlying causes are retried; any other
									// DirectoryException aborts the run.
									if(hiddenExc instanceof DirectoryCommunicationException || hiddenExc instanceof NameAlreadyBoundException) {
										// here we do not throw but retry
										log.warn("when sending event to directory: "+de.getMessage());
										try {
											sleep(1000L); // wait only 1 sec
										} catch(InterruptedException ie) {
											log.info(ie.getMessage());
										}
										log.info("retrying to send event ...");
										if(++retriesOnDCException == 2) { // turn into Fall III
											log.fatal("when sending event to directory: "+de.getMessage(), de);
											throw new AdapterException("when sending event to directory", de);
										}
										continue; // hier eigentlicher Retry von send Event
									}
									// hier ist FALL II: unspezifische DirectoryException oder es ist gar
									// kein DC-Problem sondern nur eine Info Dir-Exception
									log.fatal("when sending event to directory: "+de.getMessage(), de);
									throw new AdapterException("when sending event to directory", de);
								} catch(Exception e) {
									// hier ist FALL II: unspezifizierte andere Exception die ganz oben 
									// gefangen werden soll
									log.fatal("when publishing object to directory: "+e.getMessage(), e);
									// The AdapterException thrown in the catch above is not caught
									// again here, because sibling catch clauses do not catch each
									// other's exceptions.
									throw new AdapterException("when publishing object to directory", e);
								}
								break; // Ende von for loop III und wir landen hier, wenn Event erfolgreich gesendet wurde
							}// Ende von for loop III
							// The loop only exits normally through the break after sendEvent
							// returned.
							poid = ev.getPOID();
						} else {
							if(entry instanceof InformationObject) {
								// we retry the advertise call if a DirectoryCommunicationException is throw
								InformationObject io = (InformationObject)entry;
								poid = io.getPOID();
								POID basePoid = null;
								// first check if it is an extended object
								if (io.isExtended()) {
									if(log.isDebugEnabled())
										log.debug("finding base for: "+poid);
									// An extended object is advertised relative to its base
									// object's POID.
									basePoid = ((EarlyBoundObject)io).getBaseObjectPOID();
								}
								// is there an object set for the object?
								ObjectSet inlineOs = null;
                                InformationObjectEntry ioe;
								int retriesOnDCException;
								// Situation aendert sich nicht zw. den retries
								synchronized(osMap) {
									// An object set registered for this POID means its data is
									// appended to the directory entry; the map entry is removed
									// only after a successful advertise.
									if(osMap!=null && osMap.containsKey(poid)) {
										try {							
											inlineOs = (ObjectSet)osMap.get(poid);
										} catch(ClassCastException cce) {
											log.fatal("invalid class for value in target object set map: "+cce.getMessage());
											throw new AdapterException("invalid class for value in target object set map", cce);
										}
									}
									// now advertise the object along with its raw data
									ioe = null;
									retriesOnDCException = 0;
								}
								// This uses the same retry rule as for events: two attempts with a
								// 1 s pause, and only on DirectoryCommunicationException.
								for(;;) { // Anfang von for loop II
									try {
										if (basePoid != null) {
											if(log.isDebugEnabled()) log.debug("about to create extended info obj entry - base is " + basePoid);
											if (inlineOs != null) {
												if(log.isDebugEnabled()) log.debug("object data will be appended to info obj entry");
												ioe = infoDir.advertise(io, basePoid, inlineOs, context);
											}
											else ioe = infoDir.advertise(io, basePoid, null, context);
										} else { 
											if (inlineOs != null) {
												if(log.isDebugEnabled()) log.debug("object data will be appended to info obj entry");
												ioe = infoDir.advertise(io, inlineOs, context);
											}
											else ioe = infoDir.advertise(io, context);
										}
									} catch(DirectoryCommunicationException dce) {
										// here we do not throw but retry
										log.warn("when advertising object to directory: "+dce.getMessage());
										try {
											sleep(1000L); // wait only 1 sec
										} catch(InterruptedException ie) {
											log.info(ie.getMessage());
										}
										log.info("retrying to advertise object ...");
										if(++retriesOnDCException == 2) { // turn into Fall III
											log.fatal("when publishing object to directory: "+dce.getMessage(), dce);
											throw new AdapterException("when publishing object to directory", dce);
										}
										continue; // hier eigetlicher Retry von advertise
									} catch(Exception e) {
										// hier ist FALL II: unspezifizierte andere Exception die ganz oben 
										// gefangen werden soll
										log.fatal("when publishing object to directory: "+e.getMessage(), e);
										throw new AdapterException("when publishing object to directory", e);
									}
									try {
										// A failure to record status is only logged; the object
										// still counts as advertised.
										if (status != null) status.storeContributors(io);
									}
									catch(IOException ie) {
										log.warn("when adding published object info to status", ie);
									}
									// remove removable object set from map (if any) just processed by advertise
									if(inlineOs != null) {
										// The map entry is removed under the map lock before the
										// object set itself is removed.
										synchronized(osMap) {
											osMap.remove(poid);
											if(log.isDebugEnabled()) log.debug(osMap.keySet().size() +" map entries left in osMap after removing " + poid);
										}
										inlineOs.remove();
										inlineOs = null;
									}
									break; // hier landen wir, wenn advertise erfolgreich verlaufen ist
								} // Ende von for loop II
							} else {
								log.error("unsupported class "+entry.getClass().getName());
							}
						}
						// The entry is removed only after success. An AdapterException leaves it
						// at the head and ends the run, where the finally block clears the list.
						synchronized(ioAndEventList) {
							ioAndEventList.remove(0);
						}
					}
					catch(IllegalStateException ise) {
						// something went wrong which we should discover
						// remove object that was just processed
						synchronized(ioAndEventList) {
							// An IllegalStateException drops just this entry, and the loop
							// continues with the next one.
							ioAndEventList.remove(0);
						}
						log.error(ise.getMessage(), ise);
					}
				}

				// Once stopping, the loop drains without yielding.
				if (keepRunning) yield();
			}
		} catch (Exception e) {
			// save exception so it can be queried via getExceptionDuringRun()
			exceptionDuringRun = e;
		} finally {
			// clean up
			// must not remove objects since their netgroups are destroyed, too
			// what we should do is clear the list
			ioAndEventList.clear();
			// and then remove the netgroups and their interfaces
			for (Iterator mapIter = osMap.keySet().iterator(); mapIter.hasNext(); ) {
				// Object sets still in the map belong to entries that were never advertised, and
				// they are removed here.
				ObjectSet inlineOs = null;
				try {
					inlineOs = (ObjectSet)osMap.get(mapIter.next());
				}
				catch(ClassCastException cce) {
					log.fatal("invalid class for value in target object set map: "+cce.getMessage());
					throw new AdapterException("invalid class for value in target object set map", cce);
				}
				inlineOs.remove();
			}
			// now process the target os
			targetOs.clear();
			// The hook is unregistered so a finished advertiser is not stopped again at shutdown.
			if (shutdownHook != null) {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
				shutdownHook = null;
			}
		}
	}

	/**
	* Sets the stop-advertising flag to <code>true</code>.
	*/
	public void pleaseStop() {
		if(log.isDebugEnabled())
			log.debug("advertiser thread found itself asked to stop ...");
		// run keeps going after this until the list is empty.
		keepRunning = false;
	}
	
	/**
	* Returns an exception that occured during run() if there was any.
	* 
	* @return the exception, or <code>null</code> if none occured
	*/
	public Exception getExceptionDuringRun() {
		return exceptionDuringRun;
	}
	
	protected void finalize() throws Throwable {
		if (log.isDebugEnabled()) log.debug("finalizing advertizer instance " + this);
		// The replica object set created in the constructor is removed when the advertiser is
		// finalized.
		targetOs.remove();
		targetOs = null;
	}

	/**
	 * Shutdown hook that only requests a stop; it does not wait for the advertiser to finish.
	 */
	public static class StopAdvertiser extends Thread {
		
		private Advertiser advertiser = null;

		public StopAdvertiser(Advertiser advertiser) {
			super();
			this.advertiser = advertiser;
		}

		public void run() {
			advertiser.pleaseStop();		
		}

	}
}
