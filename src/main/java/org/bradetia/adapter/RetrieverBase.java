package org.bradetia.adapter;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The base class for handling pending retrieves for native objects.
 * Three methods are defined which should be orchestrated:
 *
 * <br><br>
 * The 'initiateRetrieve' method initiates the retrieval.
 *
 * <br><br>
 * The 'retrieve' method picks up the ids that have been requested
 * and prepares them for transfer.
 *
 * <br><br>
 * The 'terminateRetrieve' method tidies up.
 */

public abstract class RetrieverBase {

  /**
   * Creates a new retriever.
   */
  public RetrieverBase(String commServerURL) {
    // A null URL leaves the JVM-wide property as it was, so any earlier setting stays in effect.
    if (commServerURL!=null)
    {
      System.setProperty("org.bradetia.message.csurl",commServerURL);
    }
  }

  /**
   * Subclasses supply the name and mode. initiateRetrieve and terminateRetrieve are
   * package-private, so only subclasses in this package can implement them.
   */
  public abstract String getName();
  public abstract String getMode();

  protected ExportAdapterBase getExportAdapter()
  { return exportAdapter;
  }

  /**
   * Package-private, unlike setSystemWrapper, so only code in this package can link a retriever to
   * its export adapter.
   */
  void setExportAdapter(ExportAdapterBase exportAdapter)
  { this.exportAdapter = exportAdapter;
  }

  protected NativeSystemWrapperExport getSystemWrapper()
  { return sysWrap;
  }

  public void setSystemWrapper(NativeSystemWrapperExport sysWrap)
  {
    if (log.isDebugEnabled())
    { log.debug("configuring native system wrapper for retriever ...");
    }
    // A null wrapper is accepted and stored as is.
    this.sysWrap = sysWrap;
    if (this.sysWrap!=null)
    {
    }
    if (log.isDebugEnabled())
    { log.debug("done.");
    }
  }


/**
 * The 'initiateRetrieve' initiates the retrieval, e.g. by starting a job
 * on the native system or by obtaining an already generated snapshot
 * from where to retrieve from.
 */
  abstract void initiateRetrieve(List requests);

/**
 * The 'retrieve' method picks up the ids that have been requested
 * and prepares them for transfer.
 */
  public abstract void retrieve(List requests);

/**
 * The 'terminateRetrieve' method tidies up, e.g. by deleting output
 * files from a file system or closing result sets from a database.
 */
  abstract void terminateRetrieve(List requests);

  private ExportAdapterBase exportAdapter = null;

  private NativeSystemWrapperExport sysWrap=null;

  private static Logger log =
                        Logger.getLogger("org.bradetia.adapter.RetrieverBase");
}
