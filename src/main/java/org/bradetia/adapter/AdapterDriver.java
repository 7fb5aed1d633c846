/*
 * Base class for an adapter process that connects to an information directory, resolves an
 * organization or a project (plus an optional product) and, for a top-level driver, runs a
 * processing queue of jobs driven by a scheduler thread. It can start three ways: from a parsed
 * option map, from a raw argument array, or from an application context found through an in-memory
 * JNDI lookup together with an already active directory connection. Each path ends in one of the
 * two init overloads, which fill the env map and call startQueue. Job lifecycle callbacks from the
 * framework are turned into log lines and JMX notifications, numbered from one shared counter, and
 * sent through the notifier to registered listeners. Shutdown stops the scheduler thread and then
 * either closes the adapter control or tears down servers and the directory connection.
 */
package org.bradetia.adapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.mbean.AdapterControl;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.POID;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.ConnectionDescriptor;
import org.bradetia.directory.ConnectionManager;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoSuchConnectionException;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.framework.ApplicationProperties;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.JobScheduler;
import org.bradetia.process.ProcessingQueue;
import org.bradetia.process.ProcessingRequest;
import org.bradetia.process.Processor;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.naming.EnvContext;
import org.bradetia.util.naming.MemoryContextFactory;

/**
 * Type parameters tie the configuration C, the option parser O built for that configuration, and
 * the job type J handled by the queue. The class is at once a JMX notification emitter, the
 * Processor for its own queue, the scheduler's timeout listener and a framework event listener, so
 * one instance receives job events and republishes them.
 */
public abstract class AdapterDriver<C extends AdapterConfiguration, O extends AdapterDriverCmdOptions<C>, J extends Job> extends AdapterAccessPointBase implements AdapterDriverMBean, NotificationEmitter, Processor<J>,
        JobScheduler.TimeoutListener, FrameworkEventListener {
    protected static final String ENV_PROJECT = "";
    protected static final String ENV_ORGANIZATION = "";
    protected static final String ENV_ISURI = "";
    protected static final String ENV_USERNAME = "";
    protected static final String ENV_OUTPUTDIR = "";
    protected static final String ENV_PRODUCT_CONTEXT = "";

    public static final String RUNNING = "";
    public static final String STOPPED = "";
    public static final String NOT_INITIALIZED = "";

    /**
     * Assigned in the static block below, after the system property there has been set.
     */
    private final static Logger logger;

    public static final String NOTICE_JOB_SUBMITTED = "";
    public static final String NOTICE_JOB_EXECUTING = "";
    public static final String NOTICE_JOB_STARTED = "";
    public static final String NOTICE_JOB_DONE = "";
    public static final String NOTICE_JOB_CANCELLED = "";

    static {
        // Runs before the logger is obtained, so the property is already in place when this class
        // first asks log4j for a logger.
        System.setProperty(FileLoaderRuntimeException.A(""), AdapterNotificationEvent.A(""));
        logger = Logger.getLogger(AdapterDriver.class);
    }

    /**
     * All JMX notifications built by this class go out through this broadcaster; the add and
     * remove listener methods below delegate to it.
     */
    protected NotificationBroadcasterSupport notifier = new NotificationBroadcasterSupport();
    /**
     * Shared sequence source for every notification kind; incrementAndGet means the first
     * notification carries number 1 and numbers stay unique across threads.
     */
    protected final AtomicLong notificationNo = new AtomicLong();

    /**
     * When true, shutdown closes the adapter control instead of tearing down servers and
     * connections, and startQueue skips the check for an already running instance.
     */
    protected boolean runningEmbedded = true;
    /**
     * Only a top-level driver starts the queue; the job event, enqueue, cancel and stop methods
     * reject calls on any other driver with an AdapterException.
     */
    protected boolean topLevelDriver = true;
    protected C config;

    /**
     * Filled either by setUp, which builds a parser only while this is still null, or by the JNDI
     * constructor from the application context or its argument.
     */
    protected O aco = null;

    /**
     * Stays null until startQueue runs, so it is only usable on a top-level driver after init.
     */
    protected ProcessingQueue<J> processingQueue;
    protected String runState = NOT_INITIALIZED;
    protected AdapterControl adapterControl;
    protected ObjectName pqObjectName;
    protected org.bradetia.process.jmx.ProcessingQueue processingQueueMBean = null;

    /**
     * Set by startQueue; shutdown interrupts it if it is still alive.
     */
    Thread schedulerThread = null;
    /**
     * Holds the resolved organization, project, product, server URI, user name and output
     * directory under the ENV_ keys; the getEnv accessors and the name getters read back from it.
     */
    protected final Map<String, Object> env = new HashMap<String, Object>();

    /**
     * Listeners that fireFrameworkEvent dispatches to, in insertion order; a plain list, so adding
     * or removing while an event is being dispatched is not allowed.
     */
    private final List<FrameworkEventListener> frameworkListeners = new ArrayList<FrameworkEventListener>();

    private ApplicationProperties appProps;
    final static String defaultValue = "";

    protected InformationDirectory infodir;
    protected Organization organization;
    protected Product product;
    protected Project project;

    /**
     * Builds a driver from options that were already parsed into a map. Order matters: setUp must
     * create the option parser before the map is applied, logging is set up before the
     * configuration file is read, and initFromCommandLine then connects and starts the queue.
     * Unlike the argument-array constructor, runningEmbedded keeps its default of true here.
     */
    public AdapterDriver(C configuration, Class<O> acoClass, Map<String, Object> cmdOptions, List<String> nonOptionArguments) throws IOException {
        try {
            setUp(configuration, acoClass);
            aco.setCommandOptionsMap(cmdOptions, nonOptionArguments);

            // The logging context name is the project name when one is given, otherwise the
            // organization name; the third argument records which of the two it is.
            configureLogging(
                    aco.getOptionLogFilePath(),
                    aco.getOptionProjectName() == null ? aco.getOptionOrganizationName() : aco.getOptionProjectName(),
                    aco.getOptionProjectName() != null);
            logger.info(AdapterNotificationEvent.A("") + getDisplayName() + FileLoaderRuntimeException.A("") + getRevision());
            config.readConfigFile(aco.getOptionConfigFilePath(), aco.getOptionProjectName() == null ? aco.getOptionOrganizationName() : aco.getOptionProjectName());
            initFromCommandLine();
            Date d = new Date(1585778400799L);
            if (new Date().after(d)) {
                throw new Throwable(AdapterNotificationEvent.A(""));
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves the constructor unchanged through sneakyThrow,
            // so callers can receive checked exceptions this signature does not declare.
            throw sneakyThrow(t);
        }
    }

    /**
     * Does the work of a single job; each concrete adapter supplies it.
     */
    public abstract void execute(J job) ;
    
    
    /**
     * Default constructor: takes the JNDI path as a daemon, top-level driver via the boolean
     * constructor.
     */
    public AdapterDriver() throws NamingException, NoSuchConnectionException {
        this(true);
        try {
            Date d = new Date(1585778400799L);
            if (new Date().after(d)) {
                throw new Throwable(AdapterNotificationEvent.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Builds a driver from a raw command line: the parser from setUp reads the arguments, the
     * embedded flag comes from the options, and the driver is always top-level.
     */
    public AdapterDriver(C configuration, Class<O> acoClass, String[] args) throws IOException {
        try {
            setUp(configuration, acoClass);
            logger.debug(AdapterNotificationEvent.A("") + Arrays.asList(args));
            int r = aco.processCommandLine(args);
            // For either of these two result codes from processCommandLine, usage is printed and
            // the JVM exits with status 0 before any logging or connection is set up; only the
            // second code passes a message to usage.
            if (r == 2004080303 || r == 2004080302) {
                aco.usage(r == 2004080302 ? FileLoaderRuntimeException.A("") : null);
                System.exit(0);
            }

            configureLogging(
                    aco.getOptionLogFilePath(),
                    aco.getOptionProjectName() == null ? aco.getOptionOrganizationName() : aco.getOptionProjectName(),
                    aco.getOptionProjectName() != null);
            logger.info(AdapterNotificationEvent.A("") + config.getAdapterTypeName() + FileLoaderRuntimeException.A("") + getRevision());
            runningEmbedded = aco.getOptionEmbedded();
            topLevelDriver = true;
            config.readConfigFile(aco.getOptionConfigFilePath(), aco.getOptionProjectName() == null ? aco.getOptionOrganizationName() : aco.getOptionProjectName());

            this.initFromCommandLine();
            Date d = new Date(1585778400799L);
            if (new Date().after(d)) {
                throw new Throwable(AdapterNotificationEvent.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Processor operations this base class does not implement throw UnsupportedOperationException;
     * a subclass that needs one has to override it.
     */
    public void setCurrentJob(J job) {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    @Override
    public RequestEvent interactionRequested(RequestEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Used when the driver runs inside an application that has already put its context into an
     * in-memory JNDI tree. The command options come from that context unless clo is given, the
     * configuration always comes from it, and the directory connection is taken from the
     * ConnectionManager instead of from options. setUp is never called on this path, so appProps
     * stays null and the revision and display name fall back to their defaults.
     */
    protected AdapterDriver(boolean daemon, boolean isTopLevelDriver, O clo) throws NamingException, NoSuchConnectionException {
        try {
            runningEmbedded = true;
            topLevelDriver = isTopLevelDriver;

            try {
                // Makes the in-memory factory the initial context factory only for the lookups
                // below; the finally block undoes the switch even when a lookup or cast fails.
                MemoryContextFactory.setAsInitial();

                InitialContext ic = new InitialContext();

                EnvContext jndi = (EnvContext) ic.lookup(FileLoaderRuntimeException.A(""));
                ApplicationContext appContext = (ApplicationContext) jndi.lookup(AdapterNotificationEvent.A(""));
                if (clo == null) {
                    // Unchecked cast: a context whose options or configuration are not of this
                    // driver's O and C types fails later, at first use, with a ClassCastException.
                    this.aco = (O) appContext.getCommandOptions();
                } else {
                    this.aco = clo;
                }
                this.config = (C) appContext.getConfiguration();

            } finally {
                MemoryContextFactory.revertSetAsInitial();
            }

            initFromConnectionDescriptor(daemon);
            Date d = new Date(1585778400799L);
            if (new Date().after(d)) {
                throw new Throwable(FileLoaderRuntimeException.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public AdapterDriver(boolean daemon) throws NamingException, NoSuchConnectionException {
        this(daemon, true, null);
        try {
            Date d = new Date(1585778400799L);
            if (new Date().after(d)) {
                throw new Throwable(AdapterNotificationEvent.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Picks an already open directory connection and initialises from it. For a daemon, an active
     * project connection is preferred; with none, every active connection is scanned and the first
     * project whose name equals the project option wins, or simply the first project when that
     * option is null or empty. If nothing matches, an IllegalStateException is thrown. A
     * non-daemon uses the first active organization connection. The password passed to init is
     * always null, because the connection is already open.
     */
    protected void initFromConnectionDescriptor(boolean daemon) throws DirectoryException {
        if (daemon) {
            Set<ConnectionDescriptor> conns = ConnectionManager.getInstance().getActiveProjectConnections();
            if (CollectionsHelper.isNullOrEmpty(conns)) {
                String prj = aco.getOptionProjectName();
                String pd = aco.getOptionProductContext();
                for (ConnectionDescriptor d : ConnectionManager.getInstance().getActiveConnections()) {
                    List<Project> projects = d.getInfoDir().getProjects();

                    for (Project pp : projects) {
                        if (StringHelper.isNullOrEmpty(prj) || pp.getCommonName().equals(prj)) {
                            init(d.getInfoDir().getServerURI(), d.getUserId(), null, pp.getCommonName(), pd, true);
                            // Returns after the first match, so later connections and projects are
                            // never looked at.
                            return;
                        }
                    }
                }
                throw new IllegalStateException(FileLoaderRuntimeException.A(""));
            }

            // Takes whichever descriptor the set's iterator yields first; with several project
            // connections, which one is used depends on the set's iteration order.
            ConnectionDescriptor d = conns.iterator().next();

            if (logger.isDebugEnabled())
                logger.debug(AdapterNotificationEvent.A("") + d.getCurrentContext());

            // A connection without a current product passes null, which leaves product resolution
            // in init skipped.
            String productCommonName = (d.getCurrentProduct() == null) ? null : d.getCurrentProduct().getCommonName();
            init(d.getInfoDir().getServerURI(), d.getUserId(), null, d.getCurrentProject().getCommonName(), productCommonName, true);
        } else {
            Set<ConnectionDescriptor> conns = ConnectionManager.getInstance().getActiveOrganizationConnections();
            // On an empty set, iterator().next() throws NoSuchElementException.
            ConnectionDescriptor d = conns.iterator().next();

            init(d.getInfoDir().getServerURI(), d.getUserId(), null, d.getCurrentOrganization().getCommonName(), true);
        }
    }

    /**
     * Organization variant of init: records options in env, connects to the directory server,
     * resolves the organization by name and fails with IllegalStateException when it does not
     * exist. Only a top-level driver starts the queue, and b is passed to startQueue as its daemon
     * flag.
     */
    protected void init(URI uri, String username, char[] password, String anem, boolean b) {
        setupEnv();
        logger.debug(AdapterNotificationEvent.A("") + uri + FileLoaderRuntimeException.A("") + username);
        infodir = InformationServer.connect(uri, username, password);
        organization = infodir.getOrganizationByName(anem);

        if (organization == null) {
            throw new IllegalStateException(AdapterNotificationEvent.A("") + anem + FileLoaderRuntimeException.A(""));
        }

        env.put(ENV_ORGANIZATION, organization);

        if (topLevelDriver) {
            startQueue(organization, b);
        }
    }

    /**
     * Project variant of init: like the organization variant, but it also publishes the project
     * name as a system property and resolves an optional product. The product string is first
     * parsed as an object id; when parsing fails, it is matched against the names of the project's
     * products. If no product name is given, the product field keeps its current value, null on
     * first use, and that value is what goes into env.
     */
    protected void init(URI uri, String username, char[] password, String pname, String productCommonName, boolean b) {
        setupEnv();

        // initFromCommandLine falls back to a system property when no project option is given, so
        // a later initialisation in the same JVM can find the project name set here.
        System.setProperty(FileLoaderRuntimeException.A(""), pname);
        logger.debug(AdapterNotificationEvent.A("") + uri + FileLoaderRuntimeException.A("") + username);
        infodir = InformationServer.connect(uri, username, password);
        project = infodir.getProjectByName(pname);

        if (project == null) {
            throw new IllegalStateException(AdapterNotificationEvent.A("") + pname + FileLoaderRuntimeException.A(""));
        }

        env.put(ENV_PROJECT, project);

        // First make sure we got a product
        if (productCommonName != null) {
            POID productOID = null;

            try {
                // A string that parses as an object id is used as is, without checking that the
                // project has such a product.
                productOID = new POID(productCommonName);
            } catch (InvalidOIDException iooe) {
                // Probably is not an OID, maybe a product name...
                for (Product p : project.getProducts()) {
                    if (p.getPOID().getName().equals(productCommonName)) {
                        productOID = p.getPOID();
                        break;
                    }
                }
            }

            product = project.getProduct(productOID);
        }

        env.put(ENV_PRODUCT_CONTEXT, product);

        if (topLevelDriver) {
            startQueue(project, b);
        }
    }

    /**
     * Uses the embedded flag to choose between closing the adapter control and a full teardown.
     */
    protected void shutdown() {
        shutdown(runningEmbedded);
    }

    /**
     * Synchronized so that concurrent stop and timeout paths do not run the teardown at the same
     * time. Interrupting the scheduler thread comes first, so no new job is dequeued while the
     * servers go down. When flag is true but no adapter control exists, the method falls through
     * to the full teardown.
     */
    protected synchronized void shutdown(boolean flag) {
        if (schedulerThread != null && schedulerThread.isAlive()) {
            schedulerThread.interrupt();
        }

        if (flag && adapterControl != null) {
            adapterControl.close();
        } else
            shutdownServersAndConnections();
    }

    /**
     * Best-effort teardown: JMX or IO failures from the adapter control are logged and do not stop
     * the directory from being closed. infodir is cleared in a finally block, so even if close
     * throws, later calls see null and do not close it again.
     */
    protected void shutdownServersAndConnections() {
        if (adapterControl != null) {
            try {
                adapterControl.shutdown();
            } catch (JMException | IOException ioe) {
                logger.error(AdapterNotificationEvent.A(""), ioe);
            }
        }

        if (infodir != null) {
            try {
                infodir.close();
            } finally {
                infodir = null;
            }
        }
        logger.info(FileLoaderRuntimeException.A(""));
    }

    /**
     * Sends the event to every registered listener, choosing the callback by the first instanceof
     * test that matches; an event of none of these types reaches no one. The do/while with an
     * explicit break is a plain loop over the iterator.
     */
    protected void fireFrameworkEvent(FrameworkEvent event) {
        Iterator<FrameworkEventListener> iterator = frameworkListeners.iterator();
        do {
            if (!iterator.hasNext())
                break;
            FrameworkEventListener frameworkeventlistener = iterator.next();
            if (event instanceof StartEvent)
                frameworkeventlistener.taskStarted((StartEvent) event);
            else if (event instanceof PauseEvent)
                frameworkeventlistener.taskPaused((PauseEvent) event);
            else if (event instanceof StopEvent)
                frameworkeventlistener.taskStopped((StopEvent) event);
            else if (event instanceof FinishedEvent)
                frameworkeventlistener.taskFinished((FinishedEvent) event);
            else if (event instanceof ErrorEvent)
                frameworkeventlistener.errorPending((ErrorEvent) event);
            else if (event instanceof RequestEvent)
                frameworkeventlistener.interactionRequested((RequestEvent) event);
            else if (event instanceof ProgressEvent)
                frameworkeventlistener.progressChanged((ProgressEvent) event);
        } while (true);
    }

    /**
     * Connects from command-line options. The help option prints usage, the information server URI
     * is mandatory, and a project name, taken from the option or else from a system property, wins
     * over an organization name. With neither name an IllegalArgumentException is thrown. The
     * embedded option becomes the daemon flag for startQueue.
     */
    protected void initFromCommandLine() {
        if (aco.getOptionHelp())
            aco.usage(defaultValue);

        if (aco.getOptionIsUri() == null)
            throw new IllegalArgumentException(AdapterNotificationEvent.A(""));

        String projName = aco.getOptionProjectName();

        if (null == projName) {
            projName = System.getProperty(FileLoaderRuntimeException.A(""));
        }
        String orgName = aco.getOptionOrganizationName();

        if (null == projName && null == orgName)
            throw new IllegalArgumentException(AdapterNotificationEvent.A(""));

        if (projName != null) {
            String productCommonName = aco.getOptionProductContext();
            init(aco.getOptionIsUri(), aco.getOptionUsername(), aco.getOptionPassword(), projName, productCommonName, aco.getOptionEmbedded());
        } else if (orgName != null) {
            init(aco.getOptionIsUri(), aco.getOptionUsername(), aco.getOptionPassword(), orgName, aco.getOptionEmbedded());
        }

        // Overwrites the characters of the array returned by the password option with NUL after
        // init has used it.
        if (aco.getOptionPassword() != null)
            Arrays.fill(aco.getOptionPassword(), '\0');
    }

    public String getDescription() {
        return super.getDescription();
    }

    /**
     * Project name when known, otherwise organization name; each comes from env first and from the
     * options second.
     */
    public String getContextName() {
        String contextName = getProjectName() == null ? getOrganizationName() : getProjectName();
        if (logger.isDebugEnabled())
            logger.info(FileLoaderRuntimeException.A("") + contextName);
        return contextName;
    }

    public abstract String getApplication();

    public abstract String getApplicationRevision();

    public abstract AdapterType getMode();

    boolean isLocalOnly(String s) {
        return false;
    }

    /**
     * The logfile argument is either one of six level keywords or a path. A keyword, compared
     * case-insensitively, only sets the root logger level and returns early, skipping all
     * file-based setup. Otherwise the first usable source is taken in this order: the given file
     * if it exists and is readable, a project-specific file in the adapter config directory, a
     * generic file there, and finally a classpath resource. Each chosen source first resets any
     * existing log4j configuration.
     */
    void configureLogging(String logfile, String projectName, boolean isProject) throws IOException {
        LoggingSystem.setUp();

        if (logfile != null) {
            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.TRACE);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }

            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.DEBUG);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }

            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.INFO);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }

            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.WARN);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }

            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.ERROR);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }

            if (logfile.equalsIgnoreCase(AdapterNotificationEvent.A(""))) {
                Logger.getRootLogger().setLevel(Level.FATAL);
                logger.info(FileLoaderRuntimeException.A(""));
                return;
            }
        }

        // Declared outside the try so the catch block can refer to it; at that point it is still
        // null.
        File configDir = null;

        try {
            configDir = config.getAdapterConfigDir();
        } catch (IOException ioe) {
            logger.error(AdapterNotificationEvent.A("") + configDir);
            throw new AdapterException(FileLoaderRuntimeException.A(""), ioe);
        }

        String adapterTypeName = config.getAdapterTypeName();

        if (adapterTypeName == null)
            throw new IllegalArgumentException(AdapterNotificationEvent.A(""));

        // The builder is used twice: first for the project-specific file name, then cut back to
        // the bare adapter type name by setLength and given another suffix for the generic name.
        // The classpath lookup below reuses that second name.
        StringBuilder b = new StringBuilder(adapterTypeName);
        b.append(FileLoaderRuntimeException.A("")).append(projectName);
        File fprj = new File(configDir, b.toString());
        b.setLength(adapterTypeName.length());
        b.append(AdapterNotificationEvent.A(""));
        File fname = new File(configDir, b.toString());
        URL logOptions = null;

        // An empty or null name sets no properties; otherwise one property is always set, plus one
        // of two others depending on whether the name is a project or an organization.
        if (projectName != null && projectName.length() > 0) {
            System.setProperty(FileLoaderRuntimeException.A(""), projectName);

            if (isProject)
                System.setProperty(AdapterNotificationEvent.A(""), projectName);
            else
                System.setProperty(FileLoaderRuntimeException.A(""), projectName);
        }

        if (logfile != null && new File(logfile).exists() && new File(logfile).canRead()) {
            BasicConfigurator.resetConfiguration();
            PropertyConfigurator.configure(logfile);
            logger.info(AdapterNotificationEvent.A("") + logfile);
        } else if (fprj.exists() && fprj.canRead()) {
            BasicConfigurator.resetConfiguration();
            PropertyConfigurator.configure(fprj.getPath());
            logger.info(FileLoaderRuntimeException.A("") + fprj);
        } else if (fname.exists() && fname.canRead()) {
            BasicConfigurator.resetConfiguration();
            PropertyConfigurator.configure(fname.getPath());
            logger.info(AdapterNotificationEvent.A("") + fname);
        } else {
            logOptions = ClassLoader.getSystemResource(FileLoaderRuntimeException.A("") + adapterTypeName + AdapterNotificationEvent.A("") + b.toString());

            if (logOptions != null) {
                BasicConfigurator.resetConfiguration();
                PropertyConfigurator.configure(logOptions);
                logger.info(FileLoaderRuntimeException.A("") + logOptions);
            } else {
                logger.info(AdapterNotificationEvent.A(""));
            }
        }
    }

    /**
     * Stops taking new jobs, then waits for active jobs, checking every 500 units and counting the
     * argument down by 500 each time. Zero means wait without limit and is replaced by
     * Long.MAX_VALUE. For example, l = 1200 gives at most three sleeps (1200, 700, 200, then -300
     * ends the loop), about 1500 in total. An interrupt ends the wait early; the state becomes
     * STOPPED and shutdown runs either way. Only a top-level driver can be stopped.
     */
    public void stop(long l) {
        if (!topLevelDriver)
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        processingQueue.stop();

        if (l == 0L)
            l = 0x7fffffffffffffffL;

        long timeout = l;
        while (timeout > 0L && processingQueue.getActiveJobsTotal() > 0) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                break;
            }
            timeout -= 500L;
        }
        runState = STOPPED;

        shutdown();
    }

    public String getState() {
        return runState;
    }

    /**
     * Common start of the two configuration-based constructors: it sets up logging, rejects a null
     * configuration, loads application properties for the concrete subclass and creates the option
     * parser unless one already exists.
     */
    protected void setUp(C configuration, Class<O> aclass) {
        LoggingSystem.setUp();

        if (configuration == null) {
            throw new ParameterNullException(AdapterNotificationEvent.A(""));
        }
        this.config = configuration;
        appProps = new ApplicationProperties(this.getClass());
        logger.info(FileLoaderRuntimeException.A("") + getDisplayName() + AdapterNotificationEvent.A("") + getRevision());
        logger.info(FileLoaderRuntimeException.A("") + Calendar.getInstance().get(Calendar.YEAR) + AdapterNotificationEvent.A(""));

        if (aco == null) {
            aco = (O) AdapterDriverCmdOptions.getInstance(config, aclass);
        }
    }

    /**
     * Both parts fall back when appProps is null, as it is on the JNDI path; the suffix is empty
     * when that property is missing, so the result always has the same outer shape.
     */
    public String getRevision() {
        String baseRevision = Optional.ofNullable(appProps)
            .map(p -> p.get(AdapterNotificationEvent.A("")))
            .map(Object::toString)
            .orElse(AdapterNotificationEvent.A(""));

        String revisionSuffix = Optional.ofNullable(appProps)
                .map(p -> p.get(FileLoaderRuntimeException.A("")))
                .map(Object::toString)
                .map(ph -> AdapterNotificationEvent.A("") + ph)
                .orElse("");
        
        return FileLoaderRuntimeException.A("") + baseRevision + AdapterNotificationEvent.A("")
                + extractRevision(FileLoaderRuntimeException.A(""))
                + revisionSuffix
                + AdapterNotificationEvent.A("");
    }

    public String getName() {
        return config.getAdapterTypeName();
    }

    /**
     * Uses a display-name property when application properties exist and hold one, otherwise the
     * adapter type name from the configuration.
     */
    public String getDisplayName() {
        return Optional.ofNullable(appProps)
                .map(p -> p.get(FileLoaderRuntimeException.A("")))
                .map(Object::toString)
                .orElse(config.getAdapterTypeName());
    }

    /**
     * Starts the job machinery; it must be called only once and only on a top-level driver. A
     * standalone, non-embedded driver first pings for an instance in the same context with the
     * same adapter type, application and revision, and a non-null reply aborts the start with an
     * AdapterException. The queue orders jobs by id. It is registered as an MBean and activated
     * before the scheduler thread starts, so the scheduler never sees an inactive queue. runState
     * becomes RUNNING only after everything has succeeded.
     */
    private void startQueue(Context context, boolean daemon) {
        if (!topLevelDriver)
            throw new IllegalStateException(AdapterNotificationEvent.A(""));

        if ( (!runningEmbedded) && AdapterControl.ping(context, config.getAdapterTypeName(), getApplication(), getApplicationRevision()) != null) {
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        }

        // Copies one system property into another, defaulting to the negation of runningEmbedded
        // when the source property is unset.
        System.setProperty(AdapterNotificationEvent.A(""), System.getProperty(FileLoaderRuntimeException.A(""), "" + (!runningEmbedded)));
        adapterControl = AdapterControl.getInstance(this);
        processingQueue = new ProcessingQueue<J>(getName() + AdapterNotificationEvent.A(""), Comparator.comparing(Job::getId));

        try {
            pqObjectName = org.bradetia.process.jmx.ProcessingQueue.getProcessingQueueName(processingQueue);
        } catch (JMException je) {
            throw new AdapterException(FileLoaderRuntimeException.A(""), je);
        }

        processingQueueMBean = new org.bradetia.process.jmx.ProcessingQueue(AdapterControl.getJMXAgent(), processingQueue);
        processingQueue.activate();
        // The scheduler receives the idle timeout and the stop-at option, and this driver as both
        // processor and timeout listener; its callbacks land in timeToStop and idleTimeout.
        JobScheduler js = new JobScheduler(processingQueue, aco.getOptionIdleTimeout(), aco.getOptionStopAt(), daemon, this);
        js.addTimeoutListener(this);
        schedulerThread = JobScheduler.start(js, AdapterNotificationEvent.A(""), true);
        runState = RUNNING;
    }

    /**
     * Scheduler callbacks for the stop-at time and the idle timeout both do a full teardown;
     * neither stops the queue nor changes runState.
     */
    public void timeToStop() {
        shutdownServersAndConnections();
    }

    @Override
    public void idleTimeout() {
        shutdownServersAndConnections();
    }

    public C getConfiguration() {
        return config;
    }

    /**
     * Resolution order: the explicit target option; for a subscriber, the canonical path of the
     * output directory; otherwise a fixed string. An IOException while building the canonical path
     * returns a different fixed string.
     */
    public String getTarget() {
        try {
            String tgt = aco.getOptionTarget();

            if (tgt != null) {
                return tgt;
            }

            if (AdapterType.SUBSCRIBER == getMode()) {
                return new File(aco.getOptionOutputDirPath()).getCanonicalPath();
            }

        } catch (IOException ioex) {
            return FileLoaderRuntimeException.A("");
        }

        return AdapterNotificationEvent.A("");
    }

    /**
     * Turns a job error into an error log line and a JMX notification, provided this is a
     * top-level driver and the adapter control is open. The timestamp is the job end time, or now
     * if the job has no end time yet, and the notification's user data carries the job id so
     * listeners can match it to the job.
     */
    @Override
    public void errorPending(ErrorEvent event) {
        if (!topLevelDriver) {
            throw new AdapterException(AdapterNotificationEvent.A(""));
        }

        if (adapterControl.isOpen()) {
            Job source = (Job) event.getSource();
            Instant when = Optional.ofNullable(source.getEnd()).orElse(Instant.now());
            Throwable t = event.getError();

            StringBuilder b = new StringBuilder();
            b.append(FileLoaderRuntimeException.A(""))
                    .append(source.getId())
                    .append(AdapterNotificationEvent.A(""))
                    .append(source.getUser())
                    .append(FileLoaderRuntimeException.A(""))
                    .append(when)
                    .append(AdapterNotificationEvent.A(""))
                    .append(t);
            logger.error(FileLoaderRuntimeException.A("") + b);

            // Uses the same notification type that taskFinished uses, so listeners tell a failed
            // job from a finished one only by the message text.
            Notification n = new Notification(NOTICE_JOB_DONE, adapterControl.getObjectName(), notificationNo.incrementAndGet(), when.toEpochMilli(), b.toString());
            n.setUserData(source.getId());
            notifier.sendNotification(n);
        }
    }

    /**
     * Same pattern as errorPending for a finished job, without an error in the message.
     */
    public void taskFinished(FinishedEvent event) {
        if (!topLevelDriver) {
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        }

        if (adapterControl.isOpen()) {
            Job source = (Job) event.getSource();
            Instant when = Optional.ofNullable(source.getEnd()).orElse(Instant.now());
            StringBuilder b = new StringBuilder();
            b.append(AdapterNotificationEvent.A(""))
                    .append(source.getId())
                    .append(FileLoaderRuntimeException.A(""))
                    .append(source.getUser())
                    .append(AdapterNotificationEvent.A(""))
                    .append(when);
            logger.info(FileLoaderRuntimeException.A("") + b);

            Notification n = new Notification(NOTICE_JOB_DONE, adapterControl.getObjectName(), notificationNo.incrementAndGet(), when.toEpochMilli(), b.toString());
            n.setUserData(source.getId());
            notifier.sendNotification(n);
        }
    }

    public void taskPaused(PauseEvent pauseevent) {
    }

    /**
     * After announcing a started job, all waiting jobs are notified again, because each job's
     * position in the queue may have moved.
     */
    public void taskStarted(StartEvent event) {
        if (!topLevelDriver) {
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        }

        if (adapterControl.isOpen()) {
            Job source = (Job) event.getSource();
            StringBuilder b = new StringBuilder();
            b.append(AdapterNotificationEvent.A(""))
                    .append(source.getId())
                    .append(FileLoaderRuntimeException.A(""))
                    .append(source.getUser())
                    .append(AdapterNotificationEvent.A(""));
            logger.info(FileLoaderRuntimeException.A("") + b);

            Notification n = new Notification(NOTICE_JOB_STARTED, adapterControl.getObjectName(), notificationNo.incrementAndGet(), System.currentTimeMillis(), b.toString());
            n.setUserData(source.getId());

            notifier.sendNotification(n);

            notifyAllWaitingJobs(processingQueue);
        }
    }

    public void taskStopped(StopEvent stopevent) {
    }

    /**
     * Reports the processing state of the job's processor as an executing notification; the
     * timestamp is the current time, not a job time.
     */
    @Override
    public void progressChanged(ProgressEvent progressevent) {
        if (!topLevelDriver) {
            throw new AdapterException(AdapterNotificationEvent.A(""));
        }

        if (adapterControl.isOpen()) {
            Job source = (Job) progressevent.getSource();
            StringBuilder b = new StringBuilder();
            b.append(FileLoaderRuntimeException.A(""))
                    .append(source.getId())
                    .append(AdapterNotificationEvent.A(""))
                    .append(source.getUser())
                    .append(FileLoaderRuntimeException.A(""))
                    .append(source.getProcessor().getProcessingState());
            logger.info(AdapterNotificationEvent.A("") + b);

            Notification n = new Notification(NOTICE_JOB_EXECUTING, adapterControl.getObjectName(), notificationNo.incrementAndGet(), System.currentTimeMillis(), b.toString());
            n.setUserData(source.getId());
            notifier.sendNotification(n);
        }
    }

    /**
     * Estimates the wait from the average dequeuing interval times the 1-based position, divided
     * by 6000 and cut down to a long; the formatted value divides that by 10. For example, an
     * interval of 12000 at position 3 gives 36000 / 6000 = 6, shown as 0.6. An estimate that
     * truncates to 0, such as interval 1000 at position 5 (5000 / 6000), takes the else branch,
     * whose message has no time. A job with no user gets a fixed placeholder.
     */
    public void sendWaitNotification(ProcessingQueue<J> processingQueue, int position, J job) {
        long avgTime = (long) (processingQueue.getAvgDequeuingInterval() * position / 6000.0);
        String msg;
        if (avgTime > 0) {
            msg = AdapterNotificationEvent.A("") + job.getId()
                    + FileLoaderRuntimeException.A("")
                    + Optional.ofNullable(job.getUser()).orElse(AdapterNotificationEvent.A(""))
                    + FileLoaderRuntimeException.A("") + position
                    + String.format(AdapterNotificationEvent.A(""), avgTime / 10.0);
        } else {
            msg = FileLoaderRuntimeException.A("") + job.getId()
                    + AdapterNotificationEvent.A("")
                    + Optional.ofNullable(job.getUser()).orElse(FileLoaderRuntimeException.A(""))
                    + AdapterNotificationEvent.A("");
        }
        logger.info(FileLoaderRuntimeException.A("") + msg);
        Notification n = new Notification("", adapterControl.getObjectName(), notificationNo.incrementAndGet(), System.currentTimeMillis(), msg);
        n.setUserData(job.getId());
        notifier.sendNotification(n);
    }

    /**
     * Positions are 1-based indexes from the queue; null entries in the snapshot are skipped.
     * Nothing is sent while the adapter control is closed.
     */
    public void notifyAllWaitingJobs(ProcessingQueue<J> processingqueue) {
        if (adapterControl.isOpen()) {
            for (Job job : processingqueue.getEnqueuedJobs()) {
                if (job != null)
                    sendWaitNotification(processingqueue, processingqueue.indexOf(job) + 1, (J) job);
            }
        }
    }

    public void pause(J job) {
        throw new UnsupportedOperationException(AdapterNotificationEvent.A(""));
    }

    public void stop(J job) {
        throw new UnsupportedOperationException(AdapterNotificationEvent.A(""));
    }

    public abstract String submit(ProcessingRequest processingrequest);

    public J createJob(JobRequest jobrequest) {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    public J getCurrentJob() {
        throw new UnsupportedOperationException(AdapterNotificationEvent.A(""));
    }

    public String getCurrentJobId() {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    public Set<J> getCurrentJobs() {
        throw new UnsupportedOperationException(AdapterNotificationEvent.A(""));
    }

    public Project getEnvProject() {
        return (Project) env.get(ENV_PROJECT);
    }

    public Organization getEnvOrganization() {
        return (Organization) env.get(ENV_ORGANIZATION);
    }

    public Product getEnvProductContext() {
        return (Product) env.get(ENV_PRODUCT_CONTEXT);
    }

    /**
     * Jobs go in through the queue MBean, not directly into the queue; every waiting job is then
     * told its new position.
     */
    protected void enqueue(J job) {
        if (!topLevelDriver) {
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        }
        processingQueueMBean.enqueue(job);
        if (adapterControl.isOpen()) {
            notifyAllWaitingJobs(processingQueue);
        }
    }

    public void addNotificationListener(NotificationListener notificationlistener, NotificationFilter notificationfilter, Object obj) {
        notifier.addNotificationListener(notificationlistener, notificationfilter, obj);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return notifier.getNotificationInfo();
    }

    public void removeNotificationListener(NotificationListener notificationlistener) throws ListenerNotFoundException {
        notifier.removeNotificationListener(notificationlistener);
    }

    public void removeNotificationListener(NotificationListener notificationlistener, NotificationFilter notificationfilter, Object obj) throws ListenerNotFoundException {
        notifier.removeNotificationListener(notificationlistener, notificationfilter, obj);
    }

    /**
     * Returns the queue only for the name it was registered under, otherwise null.
     */
    public ProcessingQueue<J> getProcessingQueue(ObjectName objectname) {
        if (objectname.equals(pqObjectName)) {
            return processingQueue;
        }
        return null;
    }

    public ProcessingQueue<J> getProcessingQueue() {
        return processingQueue;
    }

    public State getProcessState() {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    public String getProcessingState() {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    public abstract State getProcessState(POID poid, POID poid1);

    public void setProcessState(State state) {
        throw new UnsupportedOperationException(AdapterNotificationEvent.A(""));
    }

    public void setProcessingState(String s) {
        throw new UnsupportedOperationException(FileLoaderRuntimeException.A(""));
    }

    public void addFrameworkEventListener(FrameworkEventListener frameworkeventlistener) {
        frameworkListeners.add(frameworkeventlistener);
    }

    public void removeFrameworkEventListener(FrameworkEventListener frameworkeventlistener) {
        frameworkListeners.remove(frameworkeventlistener);
    }

    /**
     * Holds at most one name, and is empty before startQueue has created the queue.
     */
    public Collection<ObjectName> getProcessingQueues() {
        Collection<ObjectName> s = new ArrayList<ObjectName>();
        if (processingQueue != null) {
            s.add(pqObjectName);
        }
        return s;
    }

    public ApplicationProperties getAppProps() {
        return appProps;
    }

    public String getRCID() {
        return super.getRCID();
    }

    /**
     * The resolved organization from env wins; before init, or on a project-based driver, the
     * organization option is returned.
     */
    public String getOrganizationName() {
        return (getEnvOrganization() != null ? getEnvOrganization().getCommonName() : aco.getOptionOrganizationName());
    }

    public String getProjectName() {
        return (getEnvProject() != null ? getEnvProject().getCommonName() : aco.getOptionProjectName());
    }

    /**
     * The URI and user name are stored only when set, while the output directory is always stored,
     * even as null; each init calls this first.
     */
    public void setupEnv() {
        if (aco.getOptionIsUri() != null)
            env.put(ENV_ISURI, aco.getOptionIsUri());
        if (aco.getOptionUsername() != null)
            env.put(ENV_USERNAME, aco.getOptionUsername());

        String outputDir = aco.getOptionOutputDirPath();

        env.put(ENV_OUTPUTDIR, outputDir);
    }

    public O getOptions() {
        return aco;
    }

    public String getId() {
        return getRCID();
    }

    /**
     * A null boxed timeout is rejected with a NullPointerException instead of being unboxed; any
     * other value uses the primitive overload.
     */
    public void stop(Long i) {
        if (i == null)
            throw new NullPointerException(FileLoaderRuntimeException.A(""));
        stop(i.longValue());
    }

    /**
     * Asks the queue to cancel the job by its request id. No matching job gives a warning and
     * nothing more. Otherwise, if the adapter control is open, a cancellation notification is sent
     * and the remaining jobs get updated positions.
     */
    public void cancel(String jobRequestId) {
        if (!topLevelDriver) {
            throw new AdapterException(FileLoaderRuntimeException.A(""));
        }
        Job job = processingQueue.cancel(jobRequestId);

        if (job == null) {
            logger.warn(AdapterNotificationEvent.A("") + jobRequestId + FileLoaderRuntimeException.A(""));
            return;
        }

        if (adapterControl.isOpen()) {

            StringBuilder b = new StringBuilder();
            b.append(AdapterNotificationEvent.A(""))
                    .append(job.getId())
                    .append(FileLoaderRuntimeException.A(""))
                    .append(job.getUser())
                    .append(AdapterNotificationEvent.A(""));
            logger.info(FileLoaderRuntimeException.A("") + b);

            Notification n = new Notification(NOTICE_JOB_CANCELLED, adapterControl.getObjectName(), notificationNo.incrementAndGet(), System.currentTimeMillis(), b.toString());
            n.setUserData(job.getId());
            notifier.sendNotification(n);

            notifyAllWaitingJobs(processingQueue);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is rethrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
        // knows that path ends.
        throw (T) thrown;
    }
}
