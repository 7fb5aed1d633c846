/*
 * Pluggable form of org.bradetia.adapter.ExportAdapterBase, whose four constructors forward
 * unchanged to the superclass. They start either from a server URI with credentials or from an
 * existing InformationDirectory, with or without a receiver and retriever. Its PluginInfo adds
 * setReceiver and setRetriever descriptions to the list shared with Adapter.PluginInfo. Java
 * initializes the superclass first, so the setDefaultUserId entry already precedes them. Calling
 * getCfgMethods through this nested class's name does not run its static block, because that
 * method is declared in Adapter.PluginInfo, so the two entries appear only once this class is
 * initialized in some other way.
 */
package org.bradetia.adapter.pluggable;

import java.net.URI;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.Receiver;
import org.bradetia.adapter.RetrieverBase;
import org.bradetia.directory.InformationDirectory;

public abstract class ExportAdapterBase
    extends org.bradetia.adapter.ExportAdapterBase
{

    /**
     * The only logger use shown here is for lookup failures in the static block below.
     */
    private static Logger log = Logger.getLogger(ExportAdapterBase.class);

// =============================================================================

    protected static class PluginInfo
        extends Adapter.PluginInfo
    {

        static {
            // Both lookups share one try, so if setReceiver is not found, setRetriever is never
            // looked up or added either.
            try {
                // The methods are looked up on the superclass
                // org.bradetia.adapter.ExportAdapterBase, with exact parameter types.
                Class cls = org.bradetia.adapter.ExportAdapterBase.class;
                // getDeclaredMethod needs the method declared on the superclass itself with
                // exactly a Receiver parameter; a method taking a subtype or inherited from
                // further up is not matched.
                addCfgMethod(cls.getDeclaredMethod("setReceiver", new Class[]{Receiver.class}),
                                 "set the receiver",
                                 new String[]{"receiver"});
                addCfgMethod(cls.getDeclaredMethod("setRetriever", new Class[]{RetrieverBase.class}),
                                 "set the retriever",
                                 new String[]{"retriever"});
            } catch(NoSuchMethodException nsme) {
                log.error(nsme.getMessage(),nsme);
            }
        }
    }

// =============================================================================

    public ExportAdapterBase(URI                        infoDirServerURI,
                             String                     infoDirServerUid,
                             char[]                     infoDirServerPwd,
                             String                     projName,
                             boolean                    ignoreStatus,
                             NativeSystemWrapperExport  sysWrp)
        throws AdapterException
    {
        // Forwards every argument unchanged; this form has no receiver or retriever.
        super(infoDirServerURI, infoDirServerUid, infoDirServerPwd, projName, ignoreStatus, sysWrp);
    }

// =============================================================================

    public ExportAdapterBase(URI                        infoDirServerURI,
                             String                     infoDirServerUid,
                             char[]                     infoDirServerPwd,
                             String                     projName,
                             boolean                    ignoreStatus,
                             NativeSystemWrapperExport  sysWrp,
                             Receiver                   receiver,
                             RetrieverBase              retriever)
        throws AdapterException
    {
        // The receiver and retriever are handed to the superclass exactly as given.
        super(infoDirServerURI, infoDirServerUid, infoDirServerPwd, projName, ignoreStatus, sysWrp, receiver, retriever);
    }

// =============================================================================

    public ExportAdapterBase(InformationDirectory       infoDir,
                             String                     projName,
                             boolean                    ignoreStatus,
                             NativeSystemWrapperExport  sysWrp)
        throws AdapterException
    {
        // This form reuses an InformationDirectory the caller already holds instead of server URI,
        // user id and password.
        super(infoDir, projName, ignoreStatus, sysWrp);
    }

// =============================================================================

    public ExportAdapterBase(InformationDirectory       infoDir,
                             String                     projName,
                             boolean                    ignoreStatus,
                             NativeSystemWrapperExport  sysWrp,
                             Receiver                   receiver,
                             RetrieverBase              retriever)
        throws AdapterException
    {
        // Same as the form above, plus the given receiver and retriever, forwarded unchanged.
        super(infoDir, projName, ignoreStatus, sysWrp, receiver, retriever);
    }

// =============================================================================

}
