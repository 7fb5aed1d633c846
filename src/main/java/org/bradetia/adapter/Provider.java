/*
 * Answers export requests from an information directory. For each request it pulls the requested
 * object from a native system wrapper into a temporary replica object set and writes that set to
 * the request's output stream. A wrapper must be set through setSystemWrapper before requests do
 * anything more than log. register and unregister attach and detach this instance as an export
 * listener.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.ExportListener;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectSet;

/**
 * A provider is an entry point to the relationship between NSW and RI.
 * The provider implements ExportListener to adapt to the event of an RI
 * request to retrieve an object from the adapter.
 */

public class Provider
             implements ExportListener
{

  public Provider(String commServerURL)
  {
    // This is a JVM-wide system property, so every reader sees the value set last, whether by this
    // class or by RetrieverBase.
    System.setProperty("org.bradetia.message.csurl",commServerURL);
  }


  public String getName()
  { return "Basic Provider "+REVISION;
  }

  public String getRCID()
  { return rcid;
  }

  void setRCID(String rcid)
  { this.rcid = rcid;
  }

  protected NativeSystemWrapperImport getSystemWrapper()
  { return sysWrap;
  }

  /**
   * Null is accepted; onRequest then only logs.
   */
  void setSystemWrapper(NativeSystemWrapperImport sysWrap)
  {
    if (log.isDebugEnabled())
    { log.debug("configuring native system wrapper for provider ...");
    }
    this.sysWrap = sysWrap;
    if (this.sysWrap!=null)
    {
    }
    if (log.isDebugEnabled())
    { log.debug("done.");
    }
  }

  public void onRequest(InformationDirectory infodir,
			Context context,
			InformationObjectEntry ioe,
			OutputStream os)
    {
      if (log.isDebugEnabled())
      { log.debug("request for "+ioe.getPOID()
		  +" (context="+context.getCommonName()
		  +"infoDir="+infodir.getServerURI()+")");
      }

      // With no wrapper configured, the request is only logged and nothing is written to os.
      if (sysWrap!=null)
      {
        // Declared outside the try so that the finally block can release the set on every exit,
        // including the early returns below.
        ObjectSet dstOs = null;
        try
        {
          // do a retrieve over the NSW
          if (log.isDebugEnabled())
          { log.debug("querying native system ...");
          }

          // prepare the target object set
          try
          { dstOs = infodir.getOSR().
                 getInstance("TGEB", 
                             "erm_",
                             ObjectSet.OpMode.REPLICA,
                             ObjectSet.VersioningModel.DEFAULT, // versioning model
                             null);   // map not needed on destination
          }
          catch(java.io.IOException ie)
          {
            log.error("when creating target object set: "+ie.getMessage(), ie);
            return;
          }

          try
          {
            // Fills dstOs with the object that the entry refers to. If this fails, the error is
            // logged and os is left unwritten.
            sysWrap.getERMObject(ioe,
                                     dstOs);
          }
          catch (NativeSystemWrapperException nswe)
          {
            log.error("forwarding object into native system: "+nswe.getMessage(),
                      nswe);
            return;
          }

          try
          {
            // Serializes the filled set into the caller's stream; the stream is not closed here.
            dstOs.save(os);
          }
          catch(java.io.IOException ie)
          {
            log.error("when saving target object set: "+ie.getMessage(), ie);
            return;
          }

          if (log.isDebugEnabled())
          { log.debug("done.");
          }
        }
        finally
        {
          // Releases the temporary set after it has been written or after a failure. dstOs is
          // still null when getInstance threw, so there is nothing to remove.
          if (dstOs!=null) dstOs.remove();
        }
      }
    }

  void register(InformationDirectory infoDir)
  {
    if (log.isDebugEnabled())
    { log.debug("registering provider "+this.getName()+" ...");
    }
    // register listener
    infoDir.addExportListener(this,86400000L);
  }

  void unregister(InformationDirectory infoDir)
  {
    if (log.isDebugEnabled())
    { log.debug("unregistering provider "+this.getName()+" ...");
    }
    // Detaches this instance, so no further onRequest calls come from this directory.
    infoDir.removeExportListener(this);
  }

  private String rcid = null;
  private NativeSystemWrapperImport sysWrap=null;

  private static final Logger log = Logger.getLogger(Provider.class);

  private static final String REVISION=
		AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");

}
