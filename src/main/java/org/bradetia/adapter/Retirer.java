package org.bradetia.adapter;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * This class is responsible for retiring the objects that the native
 * system wrapper reports as to be retired. A single thread checks
 * periodically (as specified by <code> interval_ </code>) and retires
 * them in the information directory. Adapter calls pleaseStop()
 * on retirer in order to terminate it.
 */

public class Retirer extends Thread
{

  Retirer(long interval, String userId)
  {
    // Runs before setName, so toString still shows the default thread name. substring(6) drops
    // "Thread", so "Thread[Thread-3,5,main]" yields "[Thread-3,5,main]".
    setName("Retirer "+REVISION+toString().substring(6));
    interval_ = interval;
    userId_ = userId;
  }

  /**
   * Creates a new <code> Retirer </code>. <code>interval </code> is the 
   * amount of time to wait between checks for objects to be retired.
   */
  public Retirer(InformationDirectory infoDir,
		 NativeSystemWrapperImport sysWrp,
		 Status status,
		 String userId,
		 long interval)
  {
    this(interval,userId);
    infoDir_ = infoDir;
    sysWrp_ = sysWrp;
    status_ = status;
  }

  /**
   * Sets time interval between checks for objects to be retired
   */
  public void setInterval(long interval) {interval_ = interval;}
  public long getInterval() {return interval_;}

  void setInfoDir(InformationDirectory infoDir) {infoDir_ = infoDir;}
  public InformationDirectory getInfoDir() {return infoDir_;}

  void setSystemWrapper(NativeSystemWrapperImport sysWrp) {sysWrp_ = sysWrp;}
  public NativeSystemWrapperImport getSystemWrapper() {return sysWrp_;}

  void setStatus(Status status) {status_ = status;}
  public Status getStatus() {return status_;}

  void setUserId(String userId) {userId_ = userId;}
  public String getUserId() {return userId_;}

  public void run()
  {
    try
    {
      // register shutdownhook if JVM is killed
      shutdownHook = new StopRetirer(this);
      // The hook calls pleaseStop at JVM shutdown so the loop below ends.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
     
      if (log.isDebugEnabled())
      { log.debug("retirer started");
      }
          
      while(keepRunning)
      {
	if (log.isDebugEnabled())
	{ log.debug("checking for objects to be retired ...");
	}
	
	// collect the POIDs of all objects to be retired from the native system wrapper
	Collection toBeRetired=null;
	try
	{
	  // A wrapper failure ends the thread with no retry. The finally block still removes the hook.
	  toBeRetired = sysWrp_.checkForRetiring();
	}
	catch(NativeSystemWrapperException nswe)
	{
	  log.fatal(nswe.getMessage(), nswe);
	  return;
	}
	
	// checkForRetiring must not return null, because size() is called on it directly.
	if (log.isDebugEnabled())
	{ log.debug("found "+toBeRetired.size()+" objects");
	}
	
	Iterator toBeRetiredIter = toBeRetired.iterator();
	while (toBeRetiredIter.hasNext())
        {
	  POID poid = (POID)toBeRetiredIter.next();
	  // POIDs already at end of life are skipped and not retired again.
	  if (!poid.isEOL())
	  {
	    log.info("retiring "+poid);
	    InformationObjectEntry ioe = (InformationObjectEntry)
	      infoDir_.retire(poid,sysWrp_.getAdapter().getRCID(),userId_);
	    try
	    {
	      // A status failure is only logged. The retire in the directory above has already
	      // happened.
	      status_.storeContributors(ioe);
	    }
	    catch(java.io.IOException ie)
	    {
	      log.warn("when adding retired object info to status", ie);
	    }
 	  }
 	}
 	
 	try
 	{
 	  // wait for specified time given in interval_ or until asked to stop
	  synchronized (this)
	  {
	    // wait(0) waits until notified, so an interval of 0 means one pass per pleaseStop. A
	    // negative interval throws IllegalArgumentException, which ends the thread.
	    if (keepRunning)
	    { wait(interval_);
	    }
	  }
	}
	catch (InterruptedException ie) { log.error(ie.getMessage(), ie);}
      }
    }
    finally
    {
      // remove the shutdown hook -- not needed if shutdown happens
      if (shutdownHook!=null)
      {
        try
        {
          Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        catch (IllegalStateException ise)
        {
          // JVM is already shutting down, the hook cannot be removed
        }
        shutdownHook=null;
      }
    }
  }

  /**
   * stops the thread
   */
  public void pleaseStop()
  { keepRunning=false;
    synchronized (this)
    {
      // The notify must be made while holding the monitor. It wakes the wait early so stopping
      // does not take a full interval.
      notify();
    }
    if (log.isDebugEnabled())
    { log.debug("asking retirer thread to stop");
    }
  }

  /**
   * Thread class which is registered with JVM shutdown hook to stop
   * the <code>Retirer</code> thread. It calls the pleaseStop()
   * method.
   */
  public static class StopRetirer extends Thread 
  {    
    public StopRetirer(Retirer retirer) 
    {
      retirer_ = retirer;
    }

    public void run() 
    { retirer_.pleaseStop(); 
    }
    
    private Retirer retirer_=null;
  }

  private InformationDirectory infoDir_ = null;
  private NativeSystemWrapperImport sysWrp_;
  private Status status_ = null;
  private String userId_ = null;
  private long interval_ = 0;
  private StopRetirer shutdownHook=null;
  /**
   * Checked once per pass, so a stop during a pass finishes the current batch first.
   */
  private boolean keepRunning=true;

  private static final String REVISION=
	AdapterAccessPointBase.extractRevision("$Revision: 6c6cce9ed2e8 $");
  private static Logger log =
		Logger.getLogger("org.bradetia.adapter.Retirer");
}
