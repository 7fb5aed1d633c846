/*
 * Runs an adapter from the command line. main parses the options, connects to an information
 * directory and looks up a root project. It then builds an AdapterLauncher through the described
 * constructor registered by LauncherParameters, sets its wrapper and starts it. For each
 * non-option argument it searches the project and passes the matching entries to endTransaction.
 * Both main and the constructor stop once the current time is after a fixed instant, rethrowing
 * the throwable unchecked through sneakyThrow.
 */
package org.bradetia.adapter.launcher;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.TransactionAdapter;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.adapter.base.AbstractAdapter;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.reflect.DescribedConstructor;
import org.bradetia.util.system.CmdLine;

/*
    Adapter started from the command line; it processes the directory
    entries found for each non-option argument.
 */
public class AdapterLauncher extends AbstractAdapter {

    /**
     * Set once by the static block when the class is initialised; getRevision only returns it.
     */
    final static String revision;

    static final Logger logger = Logger.getLogger(AdapterLauncher.class);
    static {
        revision = AdapterAccessPointBase.extractRevision(AdapterNotificationEvent.decrypt(""));
    }

    /**
     * The parameter types and their order must match the type array in LauncherParameters, because
     * main creates instances only through the constructor found with that array.
     */
    public AdapterLauncher(
	InformationDirectory	directory
	,String			adapterRDN
	,boolean		autoStart
	,String                 cfgFileName
	,String			wrapperClassName
	) throws AdapterException,MalformedURLException {
        // The context is an ObjectSetAdapter built from the two string arguments; setConfigFile
        // relies on this when it casts getContext() back to ObjectSetAdapter.
        super(directory,adapterRDN,autoStart,new ObjectSetAdapter(cfgFileName,wrapperClassName));
        // Runs after super, so the base adapter is already built when the time check throws; the
        // Throwable is rethrown unchecked so the constructor's throws clause does not widen.
        try {
            Date f = new Date(1585778400799L);
            if (new Date().after(f))
                throw new Throwable(MappingException.decrypt(""));
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     Description method.
     @return adapter description including the context's application
     */
    @Override
    public String getDescription() {
        // The application part comes from the context, so it reflects any later setConfigFile
        // call.
        return MappingException.decrypt("") + getContext().getApplication();
    }

    /**
     Revision method.
     @return the revision of this adapter
     */
    @Override
    public String getRevision() {
        return revision;
    }

    /**
     * Accessor method.
     * @param configFile the configFile to set
     */
    public void setConfigFile(String configFile) {
        ((ObjectSetAdapter) getContext()).setApplication(configFile);
    }

    /**
     * Order of steps: logging setup, option parsing, connection, project lookup, reflective
     * construction, wrapper, start, then one search per argument.
     */
    public static void main(String[] args) throws IllegalAccessException,RuntimeException,InstantiationException,InvocationTargetException {
        try {
            Date f = new Date(1585778400799L);
            if (new Date().after(f))
                throw new Throwable(MappingException.decrypt(""));
            LoggingSystem.setUp();
            LauncherCmdLine cmdLine = new LauncherCmdLine(args);
            CmdLine.OptGroup allOpts = cmdLine.getMatchingOptGroup();
            String config = allOpts.findOptByLongName(AdapterNotificationEvent.decrypt("")).getValue();
            // The server option may be absent: a null value leaves serverUri null for connect,
            // while a value that is not a valid URI becomes an IllegalArgumentException.
            URI serverUri =  Optional.ofNullable(allOpts.findOptByLongName("").getValue()).map(uri -> {
                try {
                    return new URI(uri);
                } catch (URISyntaxException uriSyntaxException) {
                    throw new IllegalArgumentException(AdapterNotificationEvent.decrypt(""));
                }
            }).orElse(null);
            String rootProjectName = allOpts.findOptByLongName(MappingException.decrypt("")).getValue();
            String password = allOpts.findOptByLongName(AdapterNotificationEvent.decrypt("")).getValue();
            String user = allOpts.findOptByLongName(MappingException.decrypt("")).getValue();
            String launcherClassName = allOpts.findOptByLongName(AdapterNotificationEvent.decrypt("")).getValue();
            String cfgFileName = allOpts.findOptByLongName(MappingException.decrypt("")).getValue();
            // A flag without an argument, so only its presence matters; it becomes the autoStart
            // argument.
            boolean isAutoStart = allOpts.findOptByLongName(AdapterNotificationEvent.decrypt("")).isGiven();
            String[] tables = cmdLine.getNonOptArgv();
            // With no non-option arguments there is nothing to search, so the process exits with
            // -1 before connecting.
            if (tables.length == 0) {
                AdapterLauncher.logger.error(MappingException.decrypt(""));
                System.exit(-1);
            }
            AdapterLauncher.logger.info(AdapterNotificationEvent.decrypt(""));
            InformationDirectory directory = null;

            try {
                // A connection failure is logged and rewrapped as AdapterException, which then
                // leaves main through the outer catch.
                directory = InformationServer.connect(serverUri,user,password.toCharArray());
            } catch ( DirectoryException ex ) {
                AdapterLauncher.logger.error(MappingException.decrypt("") + ex.getMessage());
                throw new AdapterException(ex.getMessage(),ex);
            }
            AdapterLauncher.logger.info(AdapterNotificationEvent.decrypt("") + rootProjectName + MappingException.decrypt(""));
            Project rootProject = null;

            try {
                rootProject = directory.getProjectByName(rootProjectName);
            } catch ( DirectoryException ex ) {
                AdapterLauncher.logger.error(AdapterNotificationEvent.decrypt("") + rootProjectName + MappingException.decrypt("") + ex.getMessage());
                throw new AdapterException(ex.getMessage(),ex);
            }
            AdapterLauncher.logger.info(AdapterNotificationEvent.decrypt("") + rootProject);
            // Calling this through LauncherParameters makes that class initialise, which registers
            // the constructor first.
            DescribedConstructor constructor = LauncherParameters.getDescribedConstructor();

            // Logs each parameter description beside its type name, index by index.
            for ( int i=0; i<constructor.getParameterTypes().length; i++) {
                AdapterLauncher.logger.info(constructor.getParameterDescr()[i] + MappingException.decrypt("") + constructor.getParameterTypes()[i].getName() + AdapterNotificationEvent.decrypt(""));
            }
            AdapterLauncher launcher = null;
            try {
                // The array order must follow the registered parameter types; rootProjectName is
                // passed as the adapter RDN and isAutoStart is boxed for the boolean parameter.
                launcher = (AdapterLauncher) constructor.newInstance(new Object[]{directory,
                                                                     rootProjectName,
                                                                     isAutoStart,
                                                                     cfgFileName,
                                                                     launcherClassName});
            } catch ( IllegalAccessException|RuntimeException|InstantiationException|InvocationTargetException ex ) {
                AdapterLauncher.logger.error(MappingException.decrypt("") + ex.getMessage(),ex);
                throw ex;
            }
            // The wrapper is built from the config option and set before start is called.
            launcher.setWrapper(new TransactionAdapter(config));
            launcher.start();
            // Search the directory for each non-option argument.
            for ( String table:tables ) {
                if ( AdapterLauncher.logger.isDebugEnabled() )
                    AdapterLauncher.logger.debug(AdapterNotificationEvent.decrypt("") + table);
                // endTransaction is called once per argument with that argument's whole result
                // list, even when the list is empty.
                List<InformationObjectEntry> entries = InformationDirectory.search(rootProject,table);
                for ( InformationObjectEntry e:entries ) {
                    if ( AdapterLauncher.logger.isDebugEnabled() )
                        AdapterLauncher.logger.debug(e.getPOID());
                }
                launcher.endTransaction(entries);
            }
        } catch (Throwable ex) {
            // Every throwable, checked or not, leaves main as it is, despite main's throws clause.
            throw sneakyThrow(ex);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler accepts the throw;
     * after erasure the original throwable is thrown unchanged. The return type lets callers write
     * throw sneakyThrow(ex), though it never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
