/*
 * Runs as a thread that reads serialized objects from a piped stream and logs each one. It keeps
 * looping until the stream fails, a class cannot be resolved, or pleaseStop has been called and no
 * bytes are waiting in the pipe.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;

import org.apache.log4j.Logger;

/**
 * This class reads objects from a piped stream and logs them.
 */

public class IOReceiver extends Thread
{

  public IOReceiver (NativeSystemWrapperImport sysWrap, boolean useOS, PipedInputStream pis)
            throws java.io.IOException
  {
    useOS_ = useOS;
    pis_ = pis;
    sysWrap_ = sysWrap;
  }

  public void run()
  {
    log.debug("starting up advertiser thread");
    ObjectInputStream ois = null;
    Object result;
    int available;

    for(;;)
    {
        try
        {
	  if (ois==null)
	  {
	    // The ObjectInputStream constructor reads the stream header, so it waits for the writer to
	    // send it; it is built once and reused for every later object.
	    ois = new ObjectInputStream(pis_);
	  }    
	  // Reading only when bytes are already buffered keeps readObject from blocking, so the loop
	  // can see a stop request between objects.
	  if ((available=pis_.available())>0) 
	  {
	    try
            {
	      result = ois.readObject();

	      log.info("READ OBJ: "+result);
	     }
	   catch (ClassNotFoundException cnfe)
	   {
   	      log.error("when reading object from stream: "+cnfe.getMessage(),
   	      cnfe);
	      return;
	   }
	   }
	   else
	   {    
	     // A stop is honoured only once the pipe is drained, so objects written before pleaseStop
	     // are still read and logged.
	     if (!this.keepRunning)
	      return; 
	   }
        }
	catch (IOException ioe)
	{
	  log.error("when reading from piped stream: "+ioe.getMessage(), ioe);
	  return;
	}
    }
  }

  public void pleaseStop()
  {
    this.keepRunning = false;
    log.debug("asking info object receiver thread to stop");
  }  
  
  private InputStreamReader in = null;
  /**
   * Volatile so that the write made by pleaseStop from another thread is seen by the run loop.
   */
  private volatile boolean keepRunning=true;
  private boolean useOS_=true;
  private PipedInputStream pis_=null;
  private NativeSystemWrapperImport sysWrap_=null;

  private static Logger log =
			Logger.getLogger("org.bradetia.adapter.IOReceiver");
}
