/*
 * Runs a command-line export that connects to an information server, looks up a project, builds
 * itself through a registered reflective constructor, and sends the entries matched by each LDAP
 * query to a JEBProviderWrapperExport, which does the writing. The static block in PluginInfo
 * registers the five-argument constructor together with its parameter descriptions. main fetches
 * that constructor, passes arguments in the same order, attaches a SyncRetriever for the
 * communication server URL, and calls start before any call to putIOEs. The target URL and the
 * mapper class name are not used here; they go straight to the wrapper.
 */
package org.bradetia.adapter.jebp;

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
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.reflect.DescribedConstructor;

public class ExportAdapter extends ExportAdapterBase {

    private static final Logger log = Logger.getLogger(ExportAdapter.class);

    /**
     * Taken from the revision keyword string and returned unchanged by getRevision.
     */
    final static String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");

    public static class PluginInfo
      extends ExportAdapterBase.PluginInfo {
        static { 
            try { 
                // The order must match the constructor's parameter list exactly, and also the
                // initargs array in main. Boolean.TYPE matches the primitive boolean parameter;
                // Boolean.class would make the lookup fail.
                Class []paramTypes =
                  { InformationDirectory.class, 
                    String.class,
                    Boolean.TYPE,
                    String.class,
                    String.class };
                String []paramDescr =
                  { "information directory reference",
                    "project name",
                    "ignore status",
                    "target URL",
                    "mapper class name" };
                // If the lookup throws NoSuchMethodException, it is only logged, so no constructor
                // is registered for this adapter.
                setConstructor(ExportAdapter.class.getDeclaredConstructor(paramTypes),
                               paramDescr);
            } catch (NoSuchMethodException nsme) {
                log.error(nsme.getMessage(), nsme);
            }
        }

        /** Declared here so that calling it runs the static block above. */
        public static DescribedConstructor getConstructor() {
            return ExportAdapterBase.PluginInfo.getConstructor();
        }
    }

    /**
     * The wrapper is built as an argument to super, so a malformed or missing target URL throws
     * MalformedURLException before the base class is constructed.
     */
    public ExportAdapter(InformationDirectory infoDir,
                         String projectName,
                         boolean ignoreStatus,
                         String targetURL,
                         String mcn)
      throws AdapterException, MalformedURLException {
        super(infoDir, projectName, ignoreStatus, new JEBProviderWrapperExport(targetURL, mcn));
    }

    @Override
    public String getDescription() {
        // The wrapper's application name includes the mapper class name, so the description
        // changes after setMapperClassName.
        return "generic file export adapter for " + getSystemWrapper().getApplication();
    }

    @Override
    public String getRevision() {
        return REVISION;
    }

    /**
     * The cast depends on the constructor having installed a JEBProviderWrapperExport as the
     * system wrapper.
     */
    public void setMapperClassName(String mcn) {
        ((JEBProviderWrapperExport) getSystemWrapper()).setMapperClassName(mcn);
    }

    //// MAIN, LAUNCHING THE SHOW
    //// /////////////////////////


    public static void main(String []args)
      throws IllegalAccessException,
      RuntimeException,
      InstantiationException,
      InvocationTargetException {

        // Logging is set up first, because every later step logs.
        LoggingSystem.setUp();

        CmdLine cmdLine = new CmdLine(args);
        // Only one option group is defined, so it is the group that matches.
        CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();

        String csuriStr = clog.findOptByLongName("csurl").getValue();
        // An absent isurl stays null and is passed to connect as null. A string that does not
        // parse as a URI becomes an IllegalArgumentException that stops main.
        URI isuri = Optional
          .ofNullable(clog.findOptByLongName("isurl").getValue())
          .map(s -> {
                  try {
                      return new URI(s);
                  } catch (URISyntaxException ex) {
                      throw new IllegalArgumentException("invalid URI specified");
                  }
              })
          .orElse(null);
        String projectName = clog.findOptByLongName("projectName").getValue();
        // password is a required option; it is turned into a char array only for the connect call.
        String password    = clog.findOptByLongName("password").getValue();
        String username    = clog.findOptByLongName("username").getValue();
        String mcn         = clog.findOptByLongName("mcn").getValue();
        String targetURL   = clog.findOptByLongName("targetdirurl").getValue();
        // This flag takes no argument; it is true only when the option is present.
        boolean ignoreStatus =
          clog.findOptByLongName("ignoreStatus").isGiven();

        String []nonOptArgv = cmdLine.getNonOptArgv();
        // The usage line requires at least one query as a non-option argument; with none, the
        // process exits with status -1 before connecting.
        if (nonOptArgv.length == 0) {
            log.error("missing LDAP query, check command line");
            System.exit(-1);
        }
    
        log.info("registering with information directory ...");
        InformationDirectory infoDir = null;
        try {
            // main does not declare AdapterException, so it must be unchecked; directory failures
            // therefore end main with that exception.
            infoDir = InformationServer.connect(isuri, username, password.toCharArray());
        } catch (DirectoryException de) {
            log.error("connecting with information server: " + de.getMessage());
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
    
        // Calling getConstructor through PluginInfo initializes that class, which runs the
        // registration in its static block.
        DescribedConstructor ctor = ExportAdapter.PluginInfo.getConstructor();
        // Logs one line per parameter, for example "ignore status (boolean)".
        for (int i = 0; i < ctor.getParameterTypes().length; i++) {
            log.info(ctor.getParameterDescr()[i] +
                     " (" + ctor.getParameterTypes()[i].getName() + ")");
        }

        ExportAdapter ea;
        try {
            Object[] initargs
              = new Object[]{ infoDir,
                              projectName,
                              ignoreStatus,
                              targetURL,
                              mcn };

            // Any exception thrown by the constructor, such as MalformedURLException, arrives
            // wrapped in InvocationTargetException. It is logged and rethrown unchanged.
            ea = (ExportAdapter) ctor.newInstance(initargs);
        } catch (IllegalAccessException | RuntimeException | InstantiationException | InvocationTargetException e) {
            log.error("when instantiating export adapter: " + e.getMessage(), e);
            throw e;
        }

        // The retriever is attached before start.
        ea.setRetriever(new SyncRetriever(csuriStr));

        ea.start();
    
        for (String query : nonOptArgv) {
            if (log.isDebugEnabled()) {
                log.debug("QUERY: " + query);
            }
            // Each query is searched within the project; the result is a raw List.
            List ioEntries = InformationDirectory.search(proj, query);
          
            // This loop only logs the POID of each entry, but the cast runs whatever the log
            // level.
            Iterator ioeIter = ioEntries.iterator();
            while (ioeIter.hasNext()) {
                InformationObjectEntry ioe
                  = (InformationObjectEntry) ioeIter.next();
                if (log.isDebugEnabled()) {
                    log.debug(ioe.getPOID());
                }
            }
          
            // The whole result list of one query is handed over in a single call, so there is one
            // call per query.
            ea.putIOEs(ioEntries);
        }
    }

    static class CmdLine
      extends org.bradetia.util.system.CmdLine {
        /**
         * REQ_OPT marks options that must be given; OPT_OPT options may be left out and then read
         * as null.
         */
        private static final Opt []opts =
          { new Opt("csurl",     'c', OptType.OPT_OPT, ArgType.REQ_ARG, "URL", "Communication Server URL"),
            new Opt("isurl",     'i', OptType.REQ_OPT, ArgType.REQ_ARG, "URL", "Information Server URL"),
            new Opt("password",  'w', OptType.REQ_OPT, ArgType.REQ_ARG, "pw", "Information Server password"),
            new Opt("username",  'u', OptType.REQ_OPT, ArgType.REQ_ARG, "id", "Information Server user name"),
            new Opt("projectName", 'p', OptType.REQ_OPT, ArgType.REQ_ARG, "name", "Topgallant project name"),
            new Opt("ignoreStatus", OptType.OPT_OPT, ArgType.NO_ARG, null, "ignore status, re-start from scratch"),
            new Opt("mcn", 'M', OptType.REQ_OPT, ArgType.REQ_ARG, "class", "qualified class name of mapper"),
            new Opt("targetdirurl", 't', OptType.OPT_OPT, ArgType.REQ_ARG, "URL", "target dir URL")
          };
        
        /**
         * The single group accepts one or more trailing LDAP queries after the options.
         */
        private static final OptGroup []groups =
          { new OptGroup("options", opts, "(LDAP-query)+") };
        
        CmdLine(String []argv) {
            super("java " + ExportAdapter.class.getName(), argv, groups,
                  "Generic file export adapter",
                  "system properties:");
        }
    }
}
