/*
 * Accepts objects imported by an information directory and writes each one into a native system
 * through a NativeSystemWrapperExport. Until a wrapper is set through setSystemWrapper, received
 * objects are only logged. register makes this instance the directory's import listener, after
 * which onReceive is called for each incoming object.
 */
package org.bradetia.adapter;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.ImportListener;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.jeb.EarlyBoundObject;

/**
 * A receiver is an entry point to the relationship between NSW and RI.
 * The receiver implements ImportListener to adapt to the event of an RI
 * importing an object to the adapter.
 */

public class Receiver
             implements ImportListener
{
  public String getName()
  { return "Basic Receiver "+REVISION;
  }

  protected NativeSystemWrapperExport getSystemWrapper()
  { return sysWrap;
  }

  /**
   * Null is accepted and makes onReceive a logging-only call.
   */
  void setSystemWrapper(NativeSystemWrapperExport sysWrap)
  {
    if (log.isDebugEnabled())
    { log.debug("configuring native system wrapper for receiver ...");
    }
    this.sysWrap = sysWrap;
    if (this.sysWrap!=null)
    {
    }
    if (log.isDebugEnabled())
    { log.debug("done.");
    }
  }

  public void onReceive(InformationDirectory infodir,
			Context context,
			InformationObject io)
    {
      if (log.isDebugEnabled())
      { log.debug("received "+io.getPOID()+
                  " (context="+context.getCommonName()+
                  "infoDir="+infodir.getServerURI()+")");
      }

      // Without a wrapper, the object is dropped after logging.
      if (sysWrap!=null)
      {
        if (log.isDebugEnabled())
        { log.debug("putting into native system ...");
        }
        try
        {
          // The cast requires every received InformationObject to also be an EarlyBoundObject. Any
          // other implementation throws ClassCastException here, which the catch below does not
          // handle, so it reaches the caller of onReceive.
          sysWrap.putObject((EarlyBoundObject)io);
        }
        catch (NativeSystemWrapperException nswe)
        {
          // A wrapper failure is logged and then swallowed, so onReceive still returns normally to
          // the directory.
          log.error("forwarding object into native system: "+nswe.getMessage(),
                    nswe);
        }
        if (log.isDebugEnabled())
        { log.debug("done.");
        }
      }
    }

  void register(InformationDirectory infoDir)
  {
    if (log.isDebugEnabled())
    { log.debug("registering receiver "+this.getName()+" ...");
    }
    // register listener

    infoDir.addImportListener(this);
  }

  void unregister(InformationDirectory infoDir)
  {
    if (log.isDebugEnabled())
    { log.debug("unregistering receiver "+this.getName()+" ...");
    }
    // Passes null to addImportListener instead of this instance.
    infoDir.addImportListener(null);
  }

  private NativeSystemWrapperExport sysWrap=null;


  private static final Logger log = Logger.getLogger(Receiver.class);

  private static final String REVISION=
		AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");
}
