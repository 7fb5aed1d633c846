package org.bradetia.adapter.file;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.SyncRetriever;
import org.bradetia.adapter.pluggable.ExportAdapterBase;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.base.CmdLineFileSupplier;
import org.bradetia.util.base.FileSupplierI;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.reflect.DescribedConstructor;

/**
 * {@link ExportAdapterBase Export adapter} implementation wrapping plug-able
 * file {@link NativeSystemWrapperExport export} sub-systems.
 *
 */
public class ExportAdapter extends ExportAdapterBase
{
    private static final Logger log =
            Logger.getLogger(ExportAdapter.class);
    static final String REVISION =
            AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");

    /**
     * Plugin information for export adapter wrapping plug-able file
     * {@link NativeSystemWrapperExport export} sub-systems.
     *
     */
    public static class PluginInfo extends ExportAdapterBase.PluginInfo
    {
        static {
            // Thread safety: the following two lines and the assignment of ctor
            // are performed in a static initializer, which is guaranteed to be
            // performed within a lock, so the assignment is visible to other
            // threads.
            Class[] paramTypes = { InformationDirectory.class,
                String.class,
                boolean.class,
                String.class,
                String.class };
            // The descriptions line up with paramTypes by index. main logs them as pairs, so both
            // arrays need the same length and order.
            String[] paramDescr = { "information directory reference",
                "project name",
                "ignore status",
                "target directory URL",
                "mapper class name" };

            try {
                // The constructor is looked up by its exact parameter types, so its declared
                // signature must match paramTypes. If it does not, the exception is only logged
                // and no constructor is registered for the plugin.
                setConstructor(ExportAdapter.class.getDeclaredConstructor(paramTypes),
                        paramDescr);
            } catch (NoSuchMethodException nsme) {
                log.error(nsme.getMessage(), nsme);
            }
        }

        /** Hides the inherited lookup, so that calling it runs the static block above first. */
        public static DescribedConstructor getConstructor()
        {
            return ExportAdapterBase.PluginInfo.getConstructor();
        }
    }

    /**
     * Main constructor. A <code>null</code> target directory URL selects the
     * current working directory.
     *
     * @param infoDir        directory reference
     * @param projName       Topgallant project name
     * @param ignoreStatus   ignore status and re-register
     * @param targetDirURL   target location 
     * @param mcn            qualified class name of mapper to use
     *
     * @throws AdapterException on failure to initialize information directory reference
     * @throws MalformedURLException on failure to parse argument target directory URL
     */
    public ExportAdapter(InformationDirectory infoDir,
            String projName,
            boolean ignoreStatus,
            String targetDirURL,
            String mcn) 
            throws AdapterException, MalformedURLException
    {
        // Always wraps a FileWrapperExport that uses a command-line file supplier. A null
        // targetDirURL resolves to the working directory, and a malformed one throws
        // MalformedURLException out of this constructor.
        super(infoDir, projName, ignoreStatus,
             new FileWrapperExport(targetDirURL,
                              new CmdLineFileSupplier(),
                              mcn));
    }

    /** The adapter's description.
     *
     * @see Adapter
     *
     */
    @Override
    public String getDescription()
    {
        return "generic file export adapter for " + 
                getSystemWrapper().getApplication();
    }

    /** The adapter's revision, from version control system.
     *
     * @see Adapter
     *
     */
    @Override
    public String getRevision()
    {
        return REVISION;
    }
    
    /**
     * Set file supplier. Provides the file, or stream, to read data from or
     * write data to.
     *
     * @param fs file supplier
     *
     */
    public void setFileSupplier(FileSupplierI fs)
    {
        ((FileWrapperExport)getSystemWrapper()).setFileSupplier(fs);
    }

    /**
     * Set mapper class name. Qualified class name of the mapper translating
     * replicas between different binding types.
     *
     * @param mcn qualified class name
     *
     */
    public void setMapperClassName(String mcn)
    {
        ((FileWrapperExport)getSystemWrapper()).setMapperClassName(mcn);
    }

    /**
     * Command-line invocation.
     *
     * @param args command line arguments
     *
     */
    public static void main(String[] args)
    {
        System.exit(run(args));
    }

    /**
     * Runs the export adapter on the command line.
     *
     * @param args command line arguments
     *
     * @return exit code
     *
     */
    public static int run(String[] args)
    {
        LoggingSystem.setUp();

        CmdLine cmdLine = new CmdLine(args);
        org.bradetia.util.system.CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
        String csuriStr = clog.findOptByLongName("csurl").getValue();
        // An absent option gives a null URI. Text that does not parse as a URI becomes an
        // unchecked IllegalArgumentException, which ends main.
        URI isuri = Optional.ofNullable(clog.findOptByLongName("isurl").getValue())
        		   			.map(s -> { try{return new URI(s);}
        		   				        catch(URISyntaxException ex) { throw new IllegalArgumentException("invalid URI specified"); }})
        		   			.orElse(null);

        String projectName =
                clog.findOptByLongName("projectName").getValue();
        String password =
        		clog.findOptByLongName("password").getValue();
        String username =
        		clog.findOptByLongName("username").getValue();
        String mcn =
                clog.findOptByLongName("mcn").getValue();
        String targetDirURL =
                clog.findOptByLongName("targetdirurl").getValue();
        boolean ignoreStatus =
                clog.findOptByLongName("ignoreStatus").isGiven();

        String[] nonOptArgv = cmdLine.getNonOptArgv();
        // At least one non-option argument is required, and each is treated as a query. The check
        // runs before any connection is made, so a bad command line never reaches the server.
        if (nonOptArgv.length == 0) {
            throw new IllegalArgumentException("missing query, check command line");
        }

        log.info("registering with information directory ...");
        InformationDirectory infoDir = null;
        try {
            // The password value must be non-null here, because it is converted to a char array
            // without a check.
            infoDir = InformationServer.connect(isuri, username, password.toCharArray());
        } catch (DirectoryException de) {
            log.error("connecting with information server: " + de.getMessage());
            // main declares no checked exceptions, so AdapterException reaches the caller
            // unchecked instead of becoming an exit code.
            throw new AdapterException(de.getMessage(), de);
        }
        
        log.info("checking project (" + projectName + ") ...");
        Project proj = null;
        try {
            proj = infoDir.getProjectByName(projectName);
        } catch (DirectoryException de) {
            log.error("getting project " + projectName + ": " + de.getMessage());
            throw new AdapterException(de.getMessage(), de);
        }

        log.info("project is " + proj);

        DescribedConstructor ctor = PluginInfo.getConstructor();

        for (int i = 0; i < ctor.getParameterTypes().length; i++) {
            log.info(ctor.getParameterDescr()[i] +
                    " (" + ctor.getParameterTypes()[i].getName() + ")");
        }

        ExportAdapter ea = null;
        try {
            Object[] initargs = { infoDir,
                projectName,
                ignoreStatus,
                targetDirURL,
                mcn };
            // The order of initargs must match paramTypes. ignoreStatus is boxed and then unboxed
            // by reflection. Any construction failure returns -1 rather than throwing.
            ea = (ExportAdapter)ctor.newInstance(initargs);

        } catch (IllegalAccessException | RuntimeException | InstantiationException
        		| InvocationTargetException e) {
            log.error("when instantiating export adapter: " + e.getMessage(), e);
            return -1;
        }

        // Both values are set after construction and before start(). The file supplier set here
        // replaces the one created in the constructor.
        ea.setRetriever(new SyncRetriever(csuriStr));
        ea.setFileSupplier(new CmdLineFileSupplier());

        ea.start();


        for (String query : nonOptArgv) {
            if (log.isDebugEnabled()) {
                log.debug("QUERY: " + query);
            }

            // Each query is searched separately and its results go to the adapter as one batch.
            // The loop below only logs POIDs and does not filter anything.
            List ioEntries = InformationDirectory.search(proj, query);
            
            Iterator ioeIter = ioEntries.iterator();
            while (ioeIter.hasNext()) {
                InformationObjectEntry ioe;
                ioe = (InformationObjectEntry)ioeIter.next();
                if (log.isDebugEnabled()) {
                    log.debug(ioe.getPOID());
                }
            }

            ea.putIOEs(ioEntries);
        }

        // Reached after all queries, even if every search returned an empty list.
        return 0;
    }

    /**
     * Supported command line switches. Names say it all.
     *  
     */
    static class CmdLine extends org.bradetia.util.system.CmdLine
    {
        private static final Opt[] opts = {
            new Opt("csurl",         'c', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "URL", "Communication Server URL"),
            new Opt("isurl",         'i', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "URL", "Information Server URL"),
            new Opt("password",      'w', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "pw", "Information Server password"),
            new Opt("username",      'u', OptType.REQ_OPT, ArgType.REQ_ARG,
                            "id", "Information Server user name"),
            new Opt("projectName",   'p', OptType.REQ_OPT, ArgType.REQ_ARG,
                        "name", "Topgallant project name"),
            new Opt("ignoreStatus",       OptType.OPT_OPT, ArgType.NO_ARG,
                            null,  "ignore status, re-start from scratch"),
            new Opt("mcn",           'M', OptType.REQ_OPT, ArgType.REQ_ARG, 
                                "class", "qualified class name of mapper"),
            new Opt("targetdirurl",  't', OptType.OPT_OPT, ArgType.REQ_ARG,
                            "URL", "target dir URL"),
        };

        private static final OptGroup[] groups = {
            new OptGroup("options", opts, "(LDAP-query)+")
        };

        CmdLine(String[] argv)
        {
            super("java " + ExportAdapter.class.getName(),
                  argv,
                  groups,
                  "Generic file export adapter",
                  "system properties:");
        }
    }
}
