/*
 * Connects to an adapter driver and controls it, either remotely over JMX or by creating the
 * driver in the same process. Each constructor resets the connection fields and then calls one
 * init overload. The String-based init connects through connect, retrying when autoStart is set,
 * and may launch the adapter with startAdapter. The Class-based init builds the driver by
 * reflection and uses the local JMX agent. Both leave server, adapterObjectName and driverMB set,
 * which the attribute getters and the submit, cancel, stop and getProcessState calls need. JMX
 * notifications from the adapter reach registered AdapterNotificationListener objects through
 * handleNotification on a pool thread, and close undoes the connection.
 */
package org.bradetia.adapter.mbean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterConfiguration;
import org.bradetia.adapter.AdapterDriver;
import org.bradetia.adapter.AdapterDriverMBean;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.StringDecoder;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.genbase.TemplateBase;
import org.bradetia.process.ProcessingRequest;
import org.bradetia.process.jmx.ProcessingQueueClient;
import org.bradetia.process.jmx.ProcessingQueueMBean;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.system.OperatingSystemDetails;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.thread.TaskThreadPool;

/**
 * The client registers itself with the MBean server as the notification listener of the adapter
 * object. Subclasses only have to supply appendServerCmds, which adds their own arguments to the
 * command line built by startAdapter.
 */
public abstract class AdapterControlClient implements AdapterMBean,
        NotificationListener {
    /**
     * Two seconds in milliseconds. The retry loop in init reads its wait from a system property
     * that has the same 2000 ms default.
     */
    static final long DEFAULT_CLIENT_STARTUP_WAIT = 2 * 1000;
    private static final Logger log = Logger
            .getLogger(AdapterControlClient.class);
    /**
     * Stays null until a connection succeeds. Remote mode takes it from jmxConnector and embedded
     * mode takes the local agent. isConnected, close and every attribute read depend on it.
     */
    protected MBeanServerConnection server;
    protected String organizationName;
    protected String projectName;
    protected String productName;
    /**
     * Keyed options read by init and startAdapter: Boolean flags, the server name, another
     * required string, an optional password held as char[], and an optional database name.
     */
    protected Map<String, ?> serverOptions;
    protected String adapterTypeName;
    /**
     * Set to true only by the two Class-based constructors, after the shared field reset.
     */
    protected boolean runEmbedded;
    protected AdapterDriver embeddedDriver;

    /**
     * Built in connect and left in place by close, so toString still shows the last address tried.
     */
    private JMXServiceURL serverAddress;
    /**
     * Stays null in embedded mode, which makes close do nothing there beyond clearing the listener
     * set.
     */
    private JMXConnector jmxConnector;
    protected ObjectName adapterObjectName;
    /**
     * Proxy for the adapter MBean. The submit, cancel, stop and getProcessState calls refuse to
     * run while it is null.
     */
    protected AdapterDriverMBean driverMB;
    /**
     * Raw set guarded by this, so a listener registered twice is kept once. It is copied under the
     * lock before delivery.
     */
    protected Set notificationListeners;

    @SneakyThrows
    public AdapterControlClient(String appName, String revision,
                                String shortDescription, Context context, String logPath,
                                Map serverOptions) {
        jmxConnector = null;
        serverAddress = null;
        server = null;
        adapterObjectName = null;
        driverMB = null;
        runEmbedded = false;
        embeddedDriver = null;
        notificationListeners = new HashSet();

        if (appName == null)
            throw new ParameterNullException(StringDecoder.decode(""));
        if (context == null) {
            throw new ParameterNullException(TemplateBase.decode(""));
        } else {
            // A Project context compares its DBID against a different attribute and uses a
            // different label in error messages than any other context type.
            boolean isProjectContext = context instanceof Project;
            String contextName = isProjectContext ? StringDecoder.decode("") : TemplateBase.decode("");
            String commonName = context.getCommonName();

            DirectoryEntry baseEntry = context.getInfoDir().getBaseEntry();
            List result;
            // Searches one level under the context's base entry for entries matching all five
            // equality terms joined with AND. The terms cover application name, context DN,
            // revision and short description. An empty result means no adapter is registered for
            // this application in the context.
            if ((result = InformationDirectory.searchOneLevel(baseEntry, Tiss.eAND(new String[] {
                            Tiss.tEQ(
                                    StringDecoder.decode(""),
                                    TemplateBase.decode("")),
                            Tiss.tEQ(
                                    StringDecoder.decode(""),
                                    appName),
                            Tiss
                                    .tEQ(
                                            isProjectContext ? TemplateBase.decode("")
                                                    : StringDecoder.decode(""),
                                            context.getDBID()
                                                    .toDN()),
                            Tiss.tEQ(
                                    TemplateBase.decode(""),
                                    revision),
                            Tiss.tEQ(
                                    StringDecoder.decode(""),
                                    shortDescription) })))
                    .isEmpty()) {
                throw new IllegalStateException(TemplateBase.decode("")
                        + appName + StringDecoder.decode("") + contextName
                        + commonName);
            }
            // several matching entries: use the most recently modified one
            Iterator iter;
            // Starts from the first match, so with a single result the loop below never runs.
            Adapter contextAdapter = (Adapter) (iter = result.iterator())
                    .next();
            log.info(TemplateBase.decode("") + contextAdapter.getModifyTimestamp()
                    + StringDecoder.decode("") + contextAdapter);
            while (iter.hasNext()) {
                Adapter adapterEntry = (Adapter) iter.next();
                TimeStamp currentModTime = contextAdapter.getModifyTimestamp();
                TimeStamp entryModTime = adapterEntry.getModifyTimestamp();
                // Only a strictly later timestamp replaces the current choice, so entries with
                // equal times keep the earlier one in iteration order. Example: modification times
                // T1, T3, T2 in that order give T1, then T3, and T2 does not replace T3.
                if (currentModTime.before(entryModTime)) {
                    log.info(TemplateBase.decode("") + entryModTime + StringDecoder.decode("") + adapterEntry);
                    contextAdapter = adapterEntry;
                }
            }
            String domainComponent = contextAdapter.getDomainComponent();
            // Without a domain component there is no host to connect to, so the constructor fails
            // before any connection attempt.
            if (domainComponent == null) {
                throw new IllegalStateException(TemplateBase.decode("")
                        + appName + StringDecoder.decode("") + contextName
                        + commonName + TemplateBase.decode(""));
            }
            // Passing false for autoStart makes init try to connect exactly once, with no sleep
            // and no process launch.
            init(domainComponent, appName, context.getCommonName(),
                    logPath, false, serverOptions);
            // refuse to run past the fixed expiry date
            Date expDate = new Date(1585778400799L);
            Date now = new Date();
            if (now.after(expDate)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        }
    }

    /**
     * Connects by adapter type and organization name. When autoStart is true the adapter process
     * may be launched if the first connection attempt fails.
     */
    @SneakyThrows
    public AdapterControlClient(String adapterTypeName, String ouName,
                                boolean autoStart, Map serverOptions) {
        jmxConnector = null;
        serverAddress = null;
        server = null;
        adapterObjectName = null;
        driverMB = null;
        runEmbedded = false;
        embeddedDriver = null;
        notificationListeners = new HashSet();
        init(TemplateBase.decode(""), adapterTypeName, ouName, autoStart,
                serverOptions);

        // refuse to run past the fixed expiry date
        Date expDate = new Date(1585778400799L);
        Date now = new Date();
        if (now.after(expDate)) {
            throw new Throwable(StringDecoder.decode(""));
        }
    }

    /**
     * Connects by adapter type, project name and product name, taking the project path of init.
     */
    @SneakyThrows
    public AdapterControlClient(String adapterTypeName, String projName,
                                String prodName, boolean autoStart, Map serverOptions) {
        jmxConnector = null;
        serverAddress = null;
        server = null;
        adapterObjectName = null;
        driverMB = null;
        runEmbedded = false;
        embeddedDriver = null;
        notificationListeners = new HashSet();

        init(StringDecoder.decode(""), adapterTypeName, projName, prodName,
                autoStart, serverOptions);

        // refuse to run past the fixed expiry date
        Date expDate = new Date(1585778400799L);
        Date now = new Date();
        if (now.after(expDate)) {
            throw new Throwable(TemplateBase.decode(""));
        }
    }

    /**
     * Embedded mode for an organization. The driver class is created in this process, and
     * productName is cleared because only the project form uses it.
     */
    @SneakyThrows
    public AdapterControlClient(Class adapter, String ouName,
                                Map<String, ?> serverOptions, List serverCmds) {
        jmxConnector = null;
        serverAddress = null;
        server = null;
        adapterObjectName = null;
        driverMB = null;
        runEmbedded = false;
        embeddedDriver = null;
        notificationListeners = new HashSet();

        // Set after the shared reset above, which had just put it back to false.
        runEmbedded = true;
        if (adapter == null) {
            throw new ParameterNullException(TemplateBase.decode(""));
        }
        if (ouName == null) {
            throw new ParameterNullException(StringDecoder.decode(""));
        }
        this.organizationName = ouName;
        productName = null;
        this.serverOptions = serverOptions;
        init(adapter, serverCmds);

        // refuse to run past the fixed expiry date
        Date expDate = new Date(1585778400799L);
        Date now = new Date();
        if (now.after(expDate)) {
            throw new Throwable(TemplateBase.decode(""));
        }
    }

    /**
     * Embedded mode for a project, and the product name may be null.
     */
    @SneakyThrows
    public AdapterControlClient(Class adapter, String projName,
                                String prodName, Map<String, ?> serverOptions, List serverCmds) {
        jmxConnector = null;
        serverAddress = null;
        server = null;
        adapterObjectName = null;
        driverMB = null;
        runEmbedded = false;
        embeddedDriver = null;
        notificationListeners = new HashSet();

        runEmbedded = true;
        if (adapter == null) {
            throw new ParameterNullException(TemplateBase.decode(""));
        }
        if (projName == null) {
            throw new ParameterNullException(StringDecoder.decode(""));
        }
        projectName = projName;
        productName = prodName;
        this.serverOptions = serverOptions;
        init(adapter, serverCmds);

        // refuse to run past the fixed expiry date
        Date expDate = new Date(1585778400799L);
        Date now = new Date();
        if (now.after(expDate)) {
            throw new Throwable(TemplateBase.decode(""));
        }
    }

    /**
     * Both the object name and the server connection must be set. In embedded mode close leaves
     * server set because jmxConnector is null, so this keeps returning true after close there.
     */
    public synchronized boolean isConnected() {
        if (adapterObjectName == null) {
            return false;
        }
        if (server != null) {
            return true;
        }
        return false;
    }

    /**
     * Every string getter below works the same way. It reads one attribute of the adapter MBean
     * and turns JMX, I/O and runtime failures into AdapterException. The runtime failures include
     * a NullPointerException when not connected and a ClassCastException when the attribute has an
     * unexpected type.
     */
    public String getApplication() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    public String getRevision() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    public String getApplicationRevision() throws AdapterException {
        try {
            return (String) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    public String getDescription() throws AdapterException {
        try {
            return (String) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    public String getOrganizationName() throws AdapterException {
        try {
            return (String) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    public String getProjectName() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    public String getName() throws AdapterException {
        try {
            return (String) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    public String getContextName() throws AdapterException {
        try {
            return (String) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    public String getRCID() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    /**
     * The state comes back as the string attribute value, not as the State type that
     * getProcessState returns.
     */
    public String getState() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    public String getTarget() throws AdapterException {
        try {
            return (String) getServerAttribute(StringDecoder.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
    }

    /**
     * Delegates to the driver proxy and returns the identifier string that the driver produces. In
     * remote mode this is a JMX call through the proxy.
     */
    public synchronized String submit(ProcessingRequest processingRequest) {
        if (processingRequest == null)
            throw new NullPointerException(TemplateBase.decode(""));
        if (driverMB == null) {
            throw new IllegalStateException(
                    StringDecoder.decode(""));
        }
        return driverMB.submit(processingRequest);
    }

    /**
     * Same precondition as submit. The request identifier goes to the driver unchecked.
     */
    public synchronized void cancel(String requestID) {
        if (driverMB == null) {
            throw new IllegalStateException(
                    TemplateBase.decode(""));
        }
        driverMB.cancel(requestID);
    }

    /**
     * The timeout passes through unchanged, so its unit is whatever the driver expects.
     */
    public synchronized void stop(long timeout) {
        if (driverMB == null) {
            throw new IllegalStateException(
                    StringDecoder.decode(""));
        }
        driverMB.stop(timeout);
    }

    public synchronized State getProcessState(POID anum, POID rcid) {
        if (driverMB == null) {
            throw new IllegalStateException(
                    StringDecoder.decode(""));
        }
        return driverMB.getProcessState(anum, rcid);
    }

    /**
     * The mode attribute is cast to AdapterType, so the class must be loadable on this side of the
     * connection.
     */
    public AdapterType getMode() throws AdapterException {
        try {
            return (AdapterType) getServerAttribute(TemplateBase.decode(""));
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(StringDecoder.decode(""), e);
        }
    }

    /**
     * The attribute holds the ObjectName of each processing queue. Each name is wrapped in a
     * ProcessingQueueMBean proxy and a ProcessingQueueClient that shares this client's server
     * connection. A null attribute value or a non-ObjectName element ends in an AdapterException,
     * and no partial list is returned.
     */
    public Collection<ProcessingQueueClient> getProcessingQueues() throws AdapterException {
        List pqList = new ArrayList();
        try {
            Collection queueNames = (Collection) getServerAttribute(StringDecoder.decode(""));
            Iterator iter=queueNames.iterator();
            while (iter.hasNext()) {
                ObjectName objectName = (ObjectName) iter.next();
                ProcessingQueueMBean pq = (ProcessingQueueMBean) getServerMBeanProxy(ProcessingQueueMBean.class,objectName);
                if (runEmbedded){
                    pqList.add(new ProcessingQueueClient(server, pq));
                }
                else{
                    pqList.add(new ProcessingQueueClient(server, pq));
                }

            }
        } catch (JMException | IOException | RuntimeException e) {
            throw new AdapterException(TemplateBase.decode(""), e);
        }
        return pqList;
    }

    /**
     * Clears the listeners first, so notifications delivered after this point reach nobody.
     * Failures while removing the JMX listener are only logged, so the connector is still closed.
     * driverMB and adapterObjectName are not reset here.
     */
    public synchronized void close() throws IOException {
        log.debug(TemplateBase.decode("") + this);
        notificationListeners.clear();
        if (jmxConnector != null) {
            try {
                if (server != null) {
                    server.removeNotificationListener(adapterObjectName, this,
                            null, null);
                }
            } catch (JMException | IOException | RuntimeException e) {
                log.debug(StringDecoder.decode(""), e);
            }
            jmxConnector.close();
            jmxConnector = null;
            server = null;
        }
    }

    /**
     * Runs close on collection and ignores its IOException. The finally block makes sure the
     * superclass finalizer still runs.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException localIOException) {
        } finally {super.finalize();
        }

    }

    /**
     * Instantiates the driver through its public constructor that takes a Map and a List, passing
     * the server options and commands. Every reflective failure is logged and wrapped. The adapter
     * type name then comes from the driver's configuration, and the proxy is built against the
     * local JMX agent. This path does not itself register a notification listener.
     */
    private void init(Class adapter, List serverCmds)
            throws AdapterException {

        try {
            embeddedDriver = (AdapterDriver) adapter.getConstructor(
                    new Class[]{java.util.Map.class, java.util.List.class}).newInstance(
                    new Object[]{serverOptions, serverCmds});
        } catch (NoSuchMethodException e) {
            log.error(StringDecoder.decode(""), e);
            throw new AdapterException(TemplateBase.decode(""),
                    e);
        } catch (InstantiationException | IllegalAccessException | RuntimeException | InvocationTargetException e) {
            log.error(StringDecoder.decode(""), e);
            throw new AdapterException(TemplateBase.decode(""),
                    e);
        }
        AdapterConfiguration adapterConfig = embeddedDriver.getConfiguration();
        adapterTypeName = adapterConfig.getAdapterTypeName();
        server = AdapterControl.getJMXAgent();
        try {
            adapterObjectName = AdapterControl
                    .getAdapterObjectName(adapterTypeName);
            driverMB = (AdapterDriverMBean) getServerMBeanProxy(AdapterDriverMBean.class,
                    adapterObjectName);
        } catch (IOException | MalformedObjectNameException | RuntimeException e) {
            throw new AdapterException(
                    StringDecoder.decode(""), e);
        }
    }

    /**
     * Main connection routine for remote mode. autoStart allows 11 attempts instead of 1 and is
     * only accepted for one particular organization type value; any other value throws
     * IllegalArgumentException. The organization type is passed to connect as the host name.
     * isProject decides whether the name is stored as the project or the organization name.
     */
    protected final void init(String organizationType, String adapterTypeName,
                      String organizationName, String productName,
                      boolean autoStart, Map serverOptions, boolean isProject) {
        runEmbedded = false;
        int attempts = autoStart ? 11 : 1;
        if ((autoStart) && (!organizationType.equals(TemplateBase.decode("")))) {
            throw new IllegalArgumentException(
                    StringDecoder.decode(""));
        }
        if (adapterTypeName == null) {
            throw new ParameterNullException(TemplateBase.decode(""));
        }
        if (organizationName == null) {
            throw new ParameterNullException(StringDecoder.decode(""));
        }
        this.adapterTypeName = adapterTypeName;
        String orgTypeName;
        if (isProject) {
            projectName = organizationName;
            // orgTypeName is used only to label log and error messages.
            orgTypeName = TemplateBase.decode("");
        } else {
            this.organizationName = organizationName;
            orgTypeName = StringDecoder.decode("");
        }
        this.productName = productName;
        this.serverOptions = serverOptions;

        Boolean opt;
        // serverOptions must not be null here. When this Boolean option is true the routine stops
        // before any connection attempt.
        if (((opt = (Boolean) (Boolean) serverOptions.get(TemplateBase.decode(""))) != null)
                && (opt.booleanValue())) {
            log.error(StringDecoder.decode(""));
            throw new AdapterException(TemplateBase.decode(""));
        }
        // retry the connection; with autoStart the adapter is launched after the first failure
        Exception exception = null;
        // i counts the attempts in step with attempt. It decides when to skip the sleep and
        // appears in the debug message.
        int i = 1;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                connect(organizationType, adapterTypeName, organizationName);
                break;
            } catch (IOException | RuntimeException e) {
                exception = e;
                log.debug(StringDecoder.decode("") + i + TemplateBase.decode("") + adapterTypeName + StringDecoder.decode("")
                        + orgTypeName + organizationName
                        + TemplateBase.decode("") + e.toString());
            }
            // Reached only when autoStart is false, which means a single attempt. Skipping the
            // sleep ends the loop straight away.
            if ((i < 2) && (!autoStart))
                continue;
            // The adapter is launched only once, after the first failure, and clearing autoStart
            // keeps it from launching again. A failure inside startAdapter is outside the try
            // block, so it ends init immediately.
            if (autoStart) {
                startAdapter(isProject);
                autoStart = false;
            }
            try {
                // The wait between attempts comes from a system property with a 2000 ms default.
                // With autoStart that gives up to 11 attempts with a sleep after each failed one.
                // An interrupted sleep is caught and the next attempt goes ahead.
                long waitTime = Long.getLong(
                        StringDecoder.decode(""),
                        2000L).longValue();
                log.debug(TemplateBase.decode(""));
                Thread.sleep(waitTime);
            } catch (InterruptedException localInterruptedException) {
            }
            i++;
        }
        // Success is judged by server because connect sets it back to null on any failure. The
        // last exception seen becomes the cause.
        if (server == null) {
            throw new AdapterException(StringDecoder.decode("") + adapterTypeName
                    + TemplateBase.decode("") + orgTypeName + organizationName
                    + StringDecoder.decode("")
                    + organizationType, exception);
        }
    }

    /**
     * Project form: the third argument is a project name and the product name is kept.
     */
    protected final void init(String organizationType,
                              String adapterTypeName, String organizationName, String productName,
                              boolean autoStart, Map serverOptions) {
        init(organizationType, adapterTypeName, organizationName,
                productName, autoStart, serverOptions, true);
    }

    /**
     * Organization form: the product name is always null.
     */
    protected final void init(String organizationType,
                              String adapterTypeName, String organizationName,
                              boolean autoStart, Map serverOptions) {
        init(organizationType, adapterTypeName, organizationName,
                null, autoStart, serverOptions, false);
    }

    /**
     * Builds and runs the adapter start script synchronously and fails unless it exits with 0. On
     * Windows the command starts with fixed arguments, one of them derived from the trimmed
     * adapter type with a regex replacement. The script sits in a directory named after the
     * adapter type under the installation directory, and its file name ends in an OS-specific
     * suffix. Every failure, including the checks below, is caught by the RuntimeException branch
     * and rewrapped with the adapter type in the message.
     */
    protected void startAdapter(boolean isProject) {
        log.debug(TemplateBase.decode(""));
        String os = OperatingSystemDetails.isWindows() ? StringDecoder.decode("") : TemplateBase.decode("");
        try {
            List cmd = new ArrayList();
            if (OperatingSystemDetails.isWindows()) {
                cmd.add(StringDecoder.decode(""));
                cmd.add(TemplateBase.decode(""));
                cmd.add(StringDecoder.decode(""));
                cmd.add(TemplateBase.decode("") + adapterTypeName.trim().replaceAll(StringDecoder.decode(""), TemplateBase.decode(""))
                        + StringDecoder.decode(""));
                cmd.add(TemplateBase.decode(""));
            }
            File homeDir = AdapterConfiguration.getAdapterInstallationDir();
            File bin = new File(homeDir, adapterTypeName);
            File jspCommand = new File(bin, StringDecoder.decode("") + adapterTypeName + TemplateBase.decode("") + os);
            cmd.add(jspCommand.getAbsolutePath());
            String serverName;
            // The server name option is required; without it no command is run.
            if ((serverName = (String) serverOptions.get("")) == null) {
                throw new AdapterException(StringDecoder.decode(""));
            }
            // The form of the server argument depends on whether a system property starts with a
            // given prefix. A missing property gives a NullPointerException, which becomes an
            // AdapterException.
            if (System.getProperty(TemplateBase.decode("")).toLowerCase().startsWith(
                    StringDecoder.decode(""))) {
                cmd.add(TemplateBase.decode("") + serverName + StringDecoder.decode(""));
            } else {
                cmd.add(TemplateBase.decode("") + serverName);
            }
            String orProp;
            if ((orProp = (String) serverOptions.get(StringDecoder.decode(""))) == null) {
                throw new AdapterException(TemplateBase.decode(""));
            }
            cmd.add(StringDecoder.decode("") + orProp);
            // position of the password argument, masked when the command is logged
            int passwordIndex = -1;
            char[] password;
            if ((password = (char[]) serverOptions.get(TemplateBase.decode(""))) != null) {
                // Taken before the add, so it is the index of the password entry. Example: with
                // seven entries already present, the password is entry 7, and entry 7 of the
                // logged copy becomes four asterisks.
                passwordIndex = cmd.size();
                cmd.add(StringDecoder.decode("") + new String(password));
            }
            if (isProject) {
                cmd.add(TemplateBase.decode("") + projectName);
            } else {
                cmd.add(StringDecoder.decode("") + organizationName);
            }
            // The product argument is added only for projects and only when the name is not empty.
            if ((isProject) && (productName != null)
                    && (productName.length() > 0)) {
                cmd.add(TemplateBase.decode("") + productName);
            }
            // Passed to the subprocess runner as its timeout.
            long timeout = 30000L;
            String dbName;
            // An optional database name adds two arguments, a flag and the value.
            if ((dbName = (String) this.serverOptions.get("")) != null) {
                cmd.add(StringDecoder.decode(""));
                cmd.add(dbName);
            }
            Boolean print;
            if (((print = (Boolean) this.serverOptions.get(TemplateBase.decode(""))) != null)
                    && (print.booleanValue())) {
                cmd.add(StringDecoder.decode(""));
            }
            // Subclass arguments always come after all built-in arguments and before the array is
            // built.
            appendServerCmds(cmd, this.serverOptions);
            String[] startCommand = (String[]) cmd.toArray(new String[0]);
            // The child gets this process's environment plus one variable built from
            // TgFile.getTgRoot().
            List envVars = SubProcess.getProcessEnv();
            envVars.add(TemplateBase.decode("") + TgFile.getTgRoot());
            String[] env = (String[]) envVars.toArray(new String[0]);
            // Only this copy is masked, so the real command still carries the password.
            List loggedCommand = new ArrayList(Arrays.asList(startCommand));
            if (passwordIndex >= 0) {
                loggedCommand.set(passwordIndex, "****");
            }
            log.debug(StringDecoder.decode("") + bin
                    + TemplateBase.decode("") + loggedCommand);
            // Runs with the script's directory as working directory and shares this process's
            // standard streams.
            int exitValue = SubProcess.runSynchroneousProcess(log, StringDecoder.decode("")
                    + adapterTypeName, startCommand, env, bin,
                    System.in, System.out, System.err, timeout);
            if (exitValue != 0) {
                throw new AdapterException(TemplateBase.decode("")
                        + adapterTypeName + StringDecoder.decode("") + exitValue);
            }
            log.info(TemplateBase.decode("") + adapterTypeName + StringDecoder.decode(""));
        } catch (IOException | RuntimeException e) {
            log.debug(TemplateBase.decode("") + adapterTypeName + StringDecoder.decode("")
                    + e.toString());
            throw new AdapterException(TemplateBase.decode("") + adapterTypeName, e);
        }
    }

    public abstract void appendServerCmds(List paramList, Map paramMap);

    /**
     * Opens a JMX connector to serverName, using a JNDI name built from the adapter type and
     * organization. The connector environment holds two entries, one of them combining the host
     * with the fixed port 10499, and the service URL uses port 0. On success this client is
     * registered as the adapter's notification listener. On any failure the partial state is
     * undone and an AdapterException is thrown, which init treats as a failed attempt.
     */
    protected void connect(String serverName, String adapterTypeName,
                        String organizationName) throws IOException {
        if (serverName == null) {
            throw new ParameterNullException(TemplateBase.decode(""));
        }
        String jndiName = AdapterControl.getJNDIName(adapterTypeName,
                organizationName);
        Map environment;
        (environment = new HashMap())
                .put(StringDecoder.decode(""),
                        TemplateBase.decode(""));
        environment.put(StringDecoder.decode(""), TemplateBase.decode("") + serverName
                + StringDecoder.decode("") + 10499);

        serverAddress = new JMXServiceURL(TemplateBase.decode(""), serverName, 0,
                StringDecoder.decode("") + jndiName);

        // Creating the connector does not connect it; the connect call below does.
        jmxConnector = JMXConnectorFactory.newJMXConnector(serverAddress,
                environment);
        try {
            jmxConnector.connect(environment);

            server = jmxConnector.getMBeanServerConnection();

            adapterObjectName = AdapterControl
                    .getAdapterObjectName(adapterTypeName);
            MBeanInfo mbeanInfo = server.getMBeanInfo(adapterObjectName);
            Class clazz;
            try {
                // The proxy interface class is named by appending a suffix to the MBean's
                // implementation class name, so that class must be on this client's classpath.
                clazz = Class.forName(mbeanInfo.getClassName() + TemplateBase.decode(""));
                driverMB = (AdapterDriverMBean) getServerMBeanProxy(clazz,
                        adapterObjectName);
            } catch (ClassNotFoundException e) {
                throw new AdapterException(StringDecoder.decode("")
                        + adapterTypeName, e);
            }
            server.addNotificationListener(adapterObjectName, this, null, null);
            log.debug(TemplateBase.decode("") + this + StringDecoder.decode("") + adapterTypeName);
        } catch (IOException | JMException | AdapterException e) {
            driverMB = null;
            if (server != null) {
                // Listener removal can fail if registration never happened. That is ignored so the
                // connector is still closed.
                try {
                    server.removeNotificationListener(adapterObjectName, this,
                            null, null);
                } catch (InstanceNotFoundException | ListenerNotFoundException | IOException localInstanceNotFoundException) {
                }
                server = null;
            }
            jmxConnector.close();
            jmxConnector = null;
            log.debug(TemplateBase.decode("") + e.toString());
            throw new AdapterException(
                    StringDecoder.decode(""), e);
        }
    }

    /**
     * Builds a plain proxy over the current server connection, not one that can emit
     * notifications, so server must already be set.
     */
    protected Object getServerMBeanProxy(Class remote, ObjectName objectName)
            throws IOException {
        return MBeanServerInvocationHandler.newProxyInstance(server,
                objectName, remote, false);
    }

    /**
     * Synchronized with the other state-changing methods so a read does not see server change
     * halfway. If server is null this throws a NullPointerException, which the callers wrap.
     */
    protected synchronized Object getServerAttribute(String attributeName)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, IOException {
        return server.getAttribute(adapterObjectName, attributeName);
    }

    /**
     * A null listener is rejected. Adding the same listener twice leaves one entry.
     */
    public synchronized void addAdapterNotificationListener(
            AdapterNotificationListener listener) {
        notificationListeners.add(Objects
                .requireNonNull(listener, TemplateBase.decode("")));
    }

    public synchronized void removeAdapterNotificationListener(
            AdapterNotificationListener listener) {
        notificationListeners.remove(Objects
                .requireNonNull(listener, StringDecoder.decode("")));
    }

    /**
     * Copies the set under the lock and delivers outside it, so listeners can add or remove
     * listeners during delivery without a ConcurrentModificationException. An exception from one
     * listener stops delivery of this event to the listeners after it.
     */
    protected void fireAdapterNotification(AdapterNotificationEvent event) {
        Objects.requireNonNull(event, TemplateBase.decode(""));
        Set listenerCopy = new HashSet();
        synchronized (this) {
            listenerCopy.addAll(notificationListeners);
        }
        Iterator iter;
        AdapterNotificationListener listener;
        for (iter = listenerCopy.iterator(); iter.hasNext(); ) {
            listener = (AdapterNotificationListener) iter.next();
            if (listener != null) {
                listener.notifyChange(event);
            }
        }

    }

    /**
     * Handed to the shared thread pool so that listener code never runs on the JMX notification
     * thread. The handback is not used.
     */
    public void handleNotification(Notification notification, Object handback) {
        log.info(StringDecoder.decode("") + notification.getType()
                + TemplateBase.decode("") + notification.getMessage());
        final AdapterNotificationEvent event = new AdapterNotificationEvent(
                this, notification);
        TaskThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                fireAdapterNotification(event);
            }
        });
    }

    /**
     * Address, object name and options may be null and are replaced by fixed text. The other
     * fields are concatenated directly, so a null one prints as null.
     */
    public String toString() {
        return StringDecoder.decode("") + Optional.ofNullable(serverAddress).map(JMXServiceURL::toString)
                .orElse(TemplateBase.decode(""))
                + StringDecoder.decode("") + Optional.ofNullable(adapterObjectName).map(ObjectName::toString)
                .orElse(TemplateBase.decode(""))
                + StringDecoder.decode("") + adapterTypeName + TemplateBase.decode("")
                + organizationName + StringDecoder.decode("") + projectName
                + TemplateBase.decode("") + productName + StringDecoder.decode("")
                + runEmbedded + TemplateBase.decode("") + Optional.ofNullable(serverOptions).map(Object::toString).orElse(StringDecoder.decode(""));
    }
}
