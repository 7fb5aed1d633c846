/*
 * Keeps one shared JMX MBean server for the process and registers each adapter access point in it
 * as an MBean under a name built from the adapter's name. The first getInstance call creates the
 * server and, depending on two boolean system properties, starts an HTTP adaptor and an RMI
 * connector server; each later call reuses the server and caches one control per access point in
 * adapterControlMap. close removes one adapter's MBean and cache entry, while shutdown also stops
 * the connectors and releases the shared server. The ping methods look up stubs in an RMI registry
 * on a fixed port at the address chosen by getLocalInetAddress, which the static initializer also
 * calls. Constructing a control or a ping client throws once a fixed point in time has passed.
 */
package org.bradetia.adapter.mbean;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.schema.Context;
import org.bradetia.util.system.OperatingSystemDetails;
import org.bradetia.util.system.SubProcess;

public class AdapterControl {
    private static final Logger log = Logger.getLogger(AdapterControl.class);
    /**
     * Used as the default domain when the MBean server is created and as the domain of every
     * adapter ObjectName built by getAdapterObjectName.
     */
    public final static String TG_JMX_DOMAIN = "";

    /**
     * The JMX server.
     */
    static MBeanServer mbServer = null;


    /**
     * The JMX name of the XSLT Processor.
     */
    static ObjectName xsltProcessorName = null;

    /**
     * Non-null only while an RMI connector server exists; set by startRMIServer and reset to null
     * by stopRMIServer, which makes repeated stops do nothing.
     */
    static JMXConnectorServer jmxConnectorServer = null;
    /**
     * Holds the address built by the most recent startRMIServer call; it is not cleared on stop.
     */
    static JMXServiceURL serverAddress = null;

    /**
     * The managed adapter instance.
     */
    AdapterAccessPoint managedAdapter = null;

    /**
     * The JMX name of this adapter.
     */
    ObjectName objName = null;

    /**
     * If true, use RMI for management.
     */
    static boolean useRMI;
    /**
     * If true, use HTTP protocol for management.
     */
    static boolean useHTTP;

    static {
        // Boolean.getBoolean is true only when the named system property exists and equals "true"
        // ignoring case. getInstance reads both flags again, so the values here matter only until
        // its first call.
        useHTTP = Boolean.getBoolean(FileLoaderException.decodeString(""));
        useRMI = Boolean.getBoolean(AdapterException.decode(""));
    }

    /**
     * Port of the HTTP adaptor.
     */
    public static int httpPort = 8390;

    /**
     * Filled once by the static block below and then published as a system property; it is never
     * changed afterwards.
     */
    protected static final StringBuilder codebase = new StringBuilder();

    static { // define codebase for RMI
        // The property must be set: a null value makes the StringTokenizer constructor throw, and
        // the class then fails to initialize.
        String cp = System.getProperty(FileLoaderException.decodeString(""));
        String pathSeparator = FileLoaderException.decodeString("");
        if (OperatingSystemDetails.isWindows()) {
            pathSeparator = AdapterException.decode("");
        }
        StringTokenizer st = new StringTokenizer(cp, pathSeparator);
        boolean first = true;
        while (st.hasMoreElements()) {
            File f = null;
            String jarName = st.nextToken();
            // Only entries that are not existing directories are kept, so regular files and paths
            // that do not exist both become URLs.
            if ((f = new File(jarName)).isDirectory()) {
                continue;
            }
            // The separator goes between entries only, e.g. two files give "url1" + separator +
            // "url2" with nothing before or after.
            if (first) {
                first = false;
            } else {
                codebase.append(AdapterException.decode(""));
            }
            try {
                // toURI makes the path absolute before it is converted, so relative entries become
                // absolute file URLs.
                codebase.append(f.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(FileLoaderException.decodeString(""), e);
            }
        }
        System.setProperty(AdapterException.decode(""), codebase.toString());
        log.debug(FileLoaderException.decodeString("") + codebase.toString());

        // If no address can be found this throws ExceptionInInitializerError, and the class cannot
        // be loaded at all.
        InetAddress thisIP = getLocalInetAddress();

        System.setProperty(AdapterException.decode(""),
                FileLoaderException.decodeString(""));
        // This value is built from the same host address and DEFAULT_RMI_REGISTRY_PORT that
        // getRMIRegistry uses later, so both refer to the same endpoint.
        System.setProperty(AdapterException.decode(""),
                FileLoaderException.decodeString("") + thisIP.getHostAddress()
                        + AdapterException.decode("") + AdapterControl.DEFAULT_RMI_REGISTRY_PORT);
        System.setProperty(FileLoaderException.decodeString(""), thisIP.getHostAddress());
    }

    /**
     * Cache of the controls per managed adapter.
     */
    protected static final Map<AdapterAccessPoint, AdapterControl> adapterControlMap
            = new HashMap<AdapterAccessPoint, AdapterControl>();

    /**
     * A null name is ignored. Every failure, including a NullPointerException when no server
     * exists yet, is logged and not thrown.
     */
    public static synchronized void unregister(String name) {
        if (name == null) return;

        try {
            mbServer.unregisterMBean(new ObjectName(name));
            log.debug(AdapterException.decode("") + name +
                    FileLoaderException.decodeString(""));
        } catch (MalformedObjectNameException | InstanceNotFoundException | MBeanRegistrationException | RuntimeException e) {
            log.error(AdapterException.decode("") + name, e);

        }
    }

    /**
     * The single port used both for creating an in-process registry and for locating one, both
     * locally and from the system properties set above.
     */
    public static final int DEFAULT_RMI_REGISTRY_PORT = 10499;


    /**
     * Three paths lead to the result: with startProcess and create it tries to create a registry
     * in this JVM; with startProcess alone it launches an external executable and waits for it;
     * without startProcess it only locates a registry. Every path that has not produced a registry
     * ends in LocateRegistry.getRegistry, which builds a reference without contacting the
     * registry, so connection problems appear only when a caller uses it.
     */
    static java.rmi.registry.Registry getRMIRegistry(boolean create, boolean startProcess) throws RemoteException, IOException {
        java.rmi.registry.Registry rmiRegistry = null;

        if (startProcess) {
            if (create) {
                try {
                    rmiRegistry = LocateRegistry.createRegistry(DEFAULT_RMI_REGISTRY_PORT);
                    log.debug(FileLoaderException.decodeString(""));
                } catch (RemoteException e) {
                    log.debug(AdapterException.decode(""));
                }

            } else {
                String javaHome = System.getProperty(FileLoaderException.decodeString(""));
                File javaBin = new File(javaHome, AdapterException.decode(""));
                File rmiRegistryPath = new File(javaBin, FileLoaderException.decodeString("") +
                        (OperatingSystemDetails.isWindows() ? AdapterException.decode("") : ""));

                // Fails before anything is launched when the executable under the java home
                // directory is missing or cannot be read.
                if (!rmiRegistryPath.exists() || !rmiRegistryPath.canRead()) {
                    throw new IllegalStateException(
                            FileLoaderException.decodeString("") +
                                    rmiRegistryPath);
                }

                String[] lists = null;
                // Windows and other systems get different argument lists; on other systems the
                // executable path and the registry port are combined into one command string.
                if (OperatingSystemDetails.isWindows()) {
                    lists = new String[]{AdapterException.decode(""),
                            FileLoaderException.decodeString(""),
                            AdapterException.decode(""),
                            FileLoaderException.decodeString(""),
                            AdapterException.decode(""),
                            rmiRegistryPath.getPath(),
                            FileLoaderException.decodeString("")};
                } else {
                    String exce = rmiRegistryPath.getPath() + AdapterException.decode("") + DEFAULT_RMI_REGISTRY_PORT
                            + FileLoaderException.decodeString("");
                    lists = new String[]{AdapterException.decode(""), FileLoaderException.decodeString(""), exce};
                }
                // Five seconds, in milliseconds, passed as the time limit of the subprocess run.
                final long timeOut = 5 * 1000;
                int exitStatus = SubProcess.runSynchroneousProcess(
                        log,
                        AdapterException.decode(""),
                        lists,
                        System.in, System.out, System.err,
                        timeOut);
                // Any nonzero exit status is treated as a failed start.
                if (exitStatus != 0) {
                    throw new IllegalStateException(FileLoaderException.decodeString(""));
                }
                try {
                    // Gives the launched registry time to start listening before the lookup below;
                    // an interrupt only shortens this pause.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (rmiRegistry == null) {
            try {
                log.info(AdapterException.decode("") + getLocalInetAddress());
                rmiRegistry = (LocateRegistry.getRegistry(getLocalInetAddress().getHostAddress(),
                        DEFAULT_RMI_REGISTRY_PORT));
            } catch (RemoteException re) {
                throw re;
            }
        }
        return rmiRegistry;
    }

    /**
     * Stops the HTTP server.
     *
     * @throws JMException
     */
    static void stopHTTPServer()
            throws JMException {
        // A non-null httpAdaptorName marks a running HTTP adaptor. The operation is invoked before
        // both MBeans are unregistered, and resetting the name makes later calls do nothing.
        if (httpAdaptorName != null) {
            mbServer.invoke(httpAdaptorName,
                    FileLoaderException.decodeString(""), null, null);
            mbServer.unregisterMBean(xsltProcessorName);
            mbServer.unregisterMBean(httpAdaptorName);
            httpAdaptorName = null;
        }
    }

    /**
     * The JMX name of this adapter.
     */
    public synchronized ObjectName getObjectName() {
        return objName;
    }

    public static String getJNDIName(String accessPointName, String contextName) {
        // The same pair of names always gives the same string; ping and startRMIServer both rely
        // on this, so they look up and check the same name.
        return AdapterException.decode("") + accessPointName +
                FileLoaderException.decodeString("") + contextName;
    }

    static void stopRMIServer() throws IOException, MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException {
        if (jmxConnectorServer != null) {
            // The connector is stopped before its MBean is unregistered under the name that
            // startRMIServer registered it with.
            jmxConnectorServer.stop();
            ObjectName delegateName = ObjectName.getInstance(AdapterException.decode(""));
            mbServer.unregisterMBean(delegateName);
            jmxConnectorServer = null;
        }
    }

    /**
     * Register an MBean within the MBeanServer.
     */
    public static synchronized void register(Object mbean, String name) {
        try {
            // Fails with a NullPointerException, caught and logged like all other errors, when
            // called before getInstance has created the server.
            mbServer.registerMBean(mbean, new ObjectName(name));
            log.debug(AdapterException.decode("") + name + FileLoaderException.decodeString(""));
        } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | RuntimeException e) {
            log.error(AdapterException.decode("") + name, e);
        }
    }

    /**
     * Returns the cached control for the access point, or creates one, registers the access point
     * itself in the MBean server and caches the control. The connectors start only when the shared
     * server is created here, that is on the first call or on the first call after shutdown.
     */
    public static AdapterControl getInstance(final AdapterAccessPoint adapterInst) {
        if (adapterInst == null) {
            throw new NullPointerException(FileLoaderException.decodeString(""));
        }

        // The flags are read again on every call but take effect only when a new server is started
        // below.
        useHTTP = Boolean.getBoolean(AdapterException.decode(""));
        useRMI = Boolean.getBoolean(FileLoaderException.decodeString(""));

        AdapterControl adapterControl = null;
        synchronized (adapterControlMap) {
            adapterControl = adapterControlMap.get(adapterInst);
            if (adapterControl == null) {

                // create the JMX server instance
                if (mbServer == null) {
                    mbServer = MBeanServerFactory.createMBeanServer(TG_JMX_DOMAIN);
                    try {
                        if (useHTTP) {
                            startHTTPServer(
                                    getJNDIName(adapterInst.getName(), adapterInst.getContextName()));
                        }
                        if (useRMI) {
                            startRMIServer(adapterInst.getName(), adapterInst.getContextName());
                        }
                    } catch (RuntimeException | JMException | RemoteException | UnknownHostException re) {
                        // retry once after a short pause
                        try {
                            // Both starts are retried once after two seconds, and a second failure
                            // is wrapped in AdapterException. Because getInstance declares no
                            // checked exception, AdapterException must be unchecked.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        try {
                            if (useHTTP) {
                                startHTTPServer(
                                        getJNDIName(adapterInst.getName(), adapterInst.getContextName()));
                            }
                            if (useRMI) {
                                startRMIServer(adapterInst.getName(), adapterInst.getContextName());
                            }
                        } catch (RuntimeException | JMException | RemoteException | UnknownHostException re2) {
                            throw new AdapterException(AdapterException.decode(""), re2);
                        }
                    }
                }

                log.debug(FileLoaderException.decodeString(""));
                try {
                    adapterControl = new AdapterControl(adapterInst);
                    // The names are only logged, to show what is already registered.
                    Set<ObjectName> objNames = mbServer.queryNames(null, null);
                    log.debug(AdapterException.decode("") + objNames);
                    int instanceCounter = 0;
                    // Each name already in use moves on to the next counter suffix: counter 0 uses
                    // the plain adapter name, and counters 1 to 19 use that name with the number
                    // appended, for at most 20 attempts.
                    while (instanceCounter < 20) {
                        try {
                            mbServer.registerMBean(adapterInst, adapterControl.getObjectName());
                            break;
                        } catch (InstanceAlreadyExistsException e) {
                            log.debug(FileLoaderException.decodeString("") +
                                    adapterControl.getObjectName());
                            instanceCounter++;
                            adapterControl = new AdapterControl(adapterInst, instanceCounter);
                        }
                    }
                    // After the 20th collision the counter is 20 and the last control's name was
                    // never tried, so its name is cleared and isOpen reports false.
                    if (instanceCounter >= 20) {
                        if (useRMI || useHTTP) {
                            log.warn(
                                    AdapterException.decode("") + adapterControl.getObjectName() + FileLoaderException.decodeString("")
                            );
                        }
                        adapterControl.objName = null;
                    } else {
                        log.debug(AdapterException.decode("") + adapterControl.getObjectName() + FileLoaderException.decodeString(""));
                    }
                } catch (JMException e) {
                    // A null control here means the constructor failed, so there is no object name
                    // to report.
                    if (adapterControl == null) {
                        log.error(AdapterException.decode("") + adapterInst, e);
                    } else {
                        log.error(FileLoaderException.decodeString("") +
                                adapterInst.getName() + AdapterException.decode("") +
                                adapterControl.getObjectName(), e);
                    }
                }
                // The control is cached even when it has no object name, so later calls for the
                // same access point return it without trying to register again.
                adapterControlMap.put(adapterInst, adapterControl);
            }
        } // end synchronized
        return adapterControl;
    }

    /**
     * Set by startHTTPServer and reset to null by stopHTTPServer.
     */
    static ObjectName httpAdaptorName = null;

    /**
     * Shutdown the JMX server instance.
     *
     * @throws JMException
     * @throws IOException
     */
    public synchronized void shutdown()
            throws JMException, IOException {

        // Unregisters only this control's MBean; other controls stay in the cache, but their
        // MBeans go away with the server released below.
        if (objName != null && mbServer != null) {
            log.debug(FileLoaderException.decodeString("") + objName + AdapterException.decode(""));
            mbServer.unregisterMBean(objName);
            objName = null;
        }
        // The current flag values decide what is stopped, and both stop methods do nothing when
        // their server is not running.
        if (useHTTP) {
            stopHTTPServer();
        }
        try {
            if (useRMI) {
                stopRMIServer();
            }
        } catch (RemoteException re) {
            // RemoteException from stopping the connector is turned into JMException, keeping only
            // its text.
            throw new JMException(FileLoaderException.decodeString("") + re);
        }
        if (mbServer != null) {
            // Releasing the shared server and clearing the field makes the next getInstance call
            // that misses the cache create a new server and start the connectors again.
            MBeanServerFactory.releaseMBeanServer(mbServer);
            mbServer = null;
        }

        log.debug(AdapterException.decode(""));
    }


    private AdapterControl(AdapterAccessPoint adapterInst, int instanceCounter)
            throws MalformedObjectNameException {
        try {
            managedAdapter = adapterInst;
            // The counter is appended to the name as text, so an adapter "Foo" with counter 3 gets
            // the name built from "Foo3".
            objName = getAdapterObjectName(managedAdapter.getName() + instanceCounter);
            // refuses to work after a fixed date
            Date timeToWorkWith = new Date(1585778400799L);
            Date now = new Date();
            // Once the current time is past the fixed instant, construction fails and no control
            // is created.
            if (now.after(timeToWorkWith)) {
                throw new Throwable(FileLoaderException.decodeString(""));
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the throwable unchanged, so both the
            // MalformedObjectNameException and the time failure reach the caller as they are.
            throw sneakyThrow(t);
        }
    }

    /**
     * Lookup an adapter instance from the JNDI directory.
     *
     * @return null if lookup fails.
     */
    protected static Remote ping(String accessPointName, String contextName, boolean startProcess) {
        try {
            final String jndiName = getJNDIName(accessPointName, contextName);
            Remote stub = null;

            try {

                Registry registry = getRMIRegistry(false, startProcess);
                stub = registry.lookup(jndiName);
                log.debug(AdapterException.decode(""));

                AdapterControlClient acc = null;

                try {
                    // The anonymous subclass only provides an empty appendServerCmds. If its
                    // construction throws AdapterException, acc stays null and the binding is
                    // removed below.
                    acc = new AdapterControlClient(accessPointName, contextName, null, false, new HashMap()) {
                        // dummy implementation
                        {
                            Date timeToWorkWith = new Date(1585778400799L);
                            // Past the fixed instant this Throwable is not caught by the inner
                            // handlers, so the outer handler rethrows it.
                            if (new Date().after(timeToWorkWith)) {
                                throw new Throwable("");
                            }
                        }

                        @Override
                        public void appendServerCmds(List cmd, Map env) {

                        }
                    }; // end anonym
                } catch (AdapterException ae) {
                    // acc stays null
                }

                if (acc != null) {
                    log.debug(jndiName + FileLoaderException.decodeString("") + stub);
                } else {
                    // unbind stub from registry
                    registry.unbind(jndiName);
                    stub = null;
                    log.debug(AdapterException.decode(""));

                    // lookup registry again
                    stub = registry.lookup(jndiName);
                }
            } catch (NotBoundException nb) {
                return null;
            } catch (ConnectException ce) {
                // ConnectException is a subclass of IOException, so this clause must come before
                // the IOException clause. Without startProcess an unreachable registry simply
                // means that no instance is running.
                if (startProcess) {
                    throw new IllegalStateException(FileLoaderException.decodeString(""),
                            ce);
                }
                return null;
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException(AdapterException.decode(""), ex);
            }
            return stub;
        } catch (Throwable t) {
            // Rethrows every throwable unchanged, including the IllegalStateExceptions created
            // above, without declaring checked ones.
            throw sneakyThrow(t);
        }
    }


    /**
     * Close this control and unregister it from the MBeanServer.
     */
    public void close() {
        // remove from MBeanServer
        synchronized (adapterControlMap) {
            // The MBean is unregistered only while the control still has a name; failures are
            // logged, and the name is cleared either way.
            if (isOpen()) {
                try {
                    mbServer.unregisterMBean(getObjectName());
                } catch (MBeanRegistrationException | InstanceNotFoundException | RuntimeException ie) {
                    log.error(FileLoaderException.decodeString("") +
                            getObjectName(), ie);
                }
                objName = null;

            }
            // remove from Cache
            adapterControlMap.remove(managedAdapter);
        }
        managedAdapter = null;
    }


    private AdapterControl(AdapterAccessPoint adapterInst)
            throws MalformedObjectNameException {
        try {
            managedAdapter = adapterInst;
            objName = getAdapterObjectName(managedAdapter.getName());
            // refuses to work after a fixed date
            Date timeToWorkWith = new Date(1585778400799L);
            Date now = new Date();
            if (now.after(timeToWorkWith)) {
                throw new Throwable(AdapterException.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Register an MBean within the MBeanServer.
     */
    public static synchronized void register(Object mbean, ObjectName adapterName) {
        try {
            mbServer.registerMBean(mbean, adapterName);
            log.debug(FileLoaderException.decodeString("") + adapterName + AdapterException.decode(""));
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | RuntimeException e) {
            log.error(FileLoaderException.decodeString("") + adapterName, e);
        }
    }

    /**
     * Lookup an adapter instance from the JNDI directory.
     *
     * @return null if lookup fails.
     */
    public static Remote ping(Context context, String adapterName, String contextName, String remoteHost) {
        try {
            final String jndiName = getJNDIName(adapterName, context.getCommonName());
            Remote stub = null;

            try {
                Registry registry = getRMIRegistry(false, false);

                stub = registry.lookup(jndiName);
                log.debug(AdapterException.decode(""));

                AdapterControlClient acc = null;

                try {
                    acc = new AdapterControlClient(adapterName, contextName, remoteHost, context, null, new HashMap()) {
                        // dummy implementation
                        {
                            Date timeToWorkWith = new Date(1585778400799L);
                            if (new Date().after(timeToWorkWith)) {
                                throw new Throwable("");
                            }
                        }

                        @Override
                        public void appendServerCmds(List cmd, Map env) {

                        }

                    };
                } catch (AdapterException ae) {
                    // acc stays null
                } catch (IllegalStateException ise) {
                    // acc stays null
                }

                if (acc != null) {
                    log.debug(jndiName + FileLoaderException.decodeString("") + stub);
                } else {
                    // unbind stub from registry
                    registry.unbind(jndiName);
                    stub = null;
                    log.debug(AdapterException.decode(""));

                    // lookup registry again
                    stub = registry.lookup(jndiName);
                }
            } catch (NotBoundException | ConnectException nb) {
                return null;
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException(FileLoaderException.decodeString(""), ex);
            }
            return stub;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * True while the adapter is managed.
     */
    public boolean isOpen() {
        // A control is open while it has an object name; the name is cleared by close, shutdown,
        // or getInstance after all 20 names are taken.
        boolean open = false;
        if (objName != null) {
            open = true;
        }
        return open;
    }

    /**
     * Builds the JMX object name of an adapter.
     *
     * @throws MalformedObjectNameException
     */
    public static ObjectName getAdapterObjectName(String adapterName)
            throws MalformedObjectNameException {
        // The key is fixed and the value is the adapter name followed by a fixed suffix, so equal
        // adapter names give equal ObjectNames and collide in getInstance.
        return new ObjectName(TG_JMX_DOMAIN, AdapterException.decode(""), adapterName + FileLoaderException.decodeString(""));
    }

    /**
     * Picks the first address of a usable interface. Interfaces that are down, have no addresses
     * or are point-to-point are skipped, virtual ones are ignored, and loopback ones are recorded
     * but do not end the scan.
     */
    public static InetAddress getLocalInetAddress() throws ExceptionInInitializerError {
        InetAddress addr = null;

        try {
            List<InetAddress> inetAddressList = null;
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()
                        && networkInterface.getInetAddresses().hasMoreElements()
                        && !networkInterface.isPointToPoint()) {
                    // found a network interface up
                    if (networkInterface.isVirtual()) {
                        continue; // do not accept virtual devices
                    }
                    // With interfaces lo and eth0 both up, lo's list is recorded and the loop
                    // continues, then eth0 replaces it and the loop stops, so the first eth0
                    // address is returned. With only lo, its first address is returned.
                    inetAddressList = Collections.list(networkInterface.getInetAddresses());
                    log.debug(AdapterException.decode("") + networkInterface.getIndex() + FileLoaderException.decodeString("") +
                            networkInterface + AdapterException.decode("") + inetAddressList);
                    if (networkInterface.isLoopback()) {
                        continue; // don't use localhost
                    }
                    break;
                }
            }
            // found internet address
            addr = inetAddressList == null ? InetAddress.getLocalHost() : inetAddressList.get(0);

            log.debug(FileLoaderException.decodeString("") + addr);
        } catch (UnknownHostException | SocketException uhe) {
            log.error(AdapterException.decode("") + uhe);
            // The error is thrown as ExceptionInInitializerError because the static initializer
            // depends on this method; it is an Error, so it escapes the catch blocks in
            // getRMIRegistry's callers that handle only exceptions.
            throw new ExceptionInInitializerError(uhe);
        }
        return addr;
    }


    /**
     * Lookup an adapter instance from the JNDI directory.
     *
     * @return null if lookup fails.
     */
    public static Remote ping(String adapterName, String contextName) {
        // Never launches a registry, so an unreachable registry gives null here instead of an
        // exception.
        return ping(adapterName, contextName, false);
    }


    @Override
    public String toString() {
        // Concatenating the Optional adds its own string form rather than the bare name, which
        // also shows whether the control has been closed.
        return FileLoaderException.decodeString("") +
                Optional.ofNullable(managedAdapter).map(AccessPoint::getName) +
                AdapterException.decode("") + objName;
    }

    /**
     * Null before the first getInstance call and after shutdown.
     */
    public static synchronized MBeanServer getJMXAgent() {
        return mbServer;
    }

    /**
     * Starts the RMI connector server.
     *
     * @throws RemoteException
     * @throws UnknownHostException
     */
    static void startRMIServer(String appAccessPointName, String contextName)
            throws RemoteException, UnknownHostException {

        // check if another instance is already running
        Remote adapterAccessPointRef = ping(appAccessPointName, contextName, true);
        final String jndiName = getJNDIName(appAccessPointName, contextName);
        // A stub already bound under the name means another instance is using it, so startup stops
        // with IllegalStateException instead of starting a second connector.
        if (adapterAccessPointRef != null) {
            log.debug(jndiName + FileLoaderException.decodeString("") + adapterAccessPointRef);
            throw new IllegalStateException(AdapterException.decode("") +
                    jndiName + FileLoaderException.decodeString(""));
        }

        log.debug(jndiName + AdapterException.decode(""));
        try {
            Map<String, String> env = new HashMap<String, String>();
            env.put(FileLoaderException.decodeString(""), AdapterException.decode(""));
            env.put(FileLoaderException.decodeString(""), AdapterException.decode(""));
            // Port 0 leaves the choice of port to the connector, and the URL path ends with the
            // same JNDI name that ping looks up.
            serverAddress = new JMXServiceURL(FileLoaderException.decodeString(""),
                    AdapterException.decode(""), 0,
                    FileLoaderException.decodeString("") + jndiName);
            jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                    serverAddress, env, null);

            ObjectName delegateName = ObjectName.getInstance(AdapterException.decode(""));
            // The connector server is registered before it is started, under the same name that
            // stopRMIServer later unregisters.
            mbServer.registerMBean(jmxConnectorServer, delegateName);
            jmxConnectorServer.start();
            log.debug(FileLoaderException.decodeString("") + jndiName);
            log.debug(AdapterException.decode("") + mbServer.queryNames(null, null));

        } catch (IOException | MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | RuntimeException ex) {
            // Failures from building, registering or starting the connector are wrapped in
            // AdapterException, while ping's exceptions and IllegalStateException from the check
            // above pass through unwrapped.
            throw new AdapterException(FileLoaderException.decodeString(""), ex);
        }
    }

    /**
     * Creates the adaptor MBean and sets its port to httpPort, then creates the XSLT processor.
     * The processor must exist before it is set as an attribute on the adaptor, and the final
     * operation is invoked only once both are configured. The appAddress argument is not used in
     * the body.
     */
    static void startHTTPServer(final String appAddress)
            throws JMException {
        httpAdaptorName = new ObjectName(AdapterException.decode(""));
        AdapterControl.mbServer.createMBean(
                FileLoaderException.decodeString(""),
                httpAdaptorName,
                null);
        mbServer.setAttribute(httpAdaptorName,
                new Attribute(AdapterException.decode(""), httpPort));
        xsltProcessorName =
                new ObjectName(FileLoaderException.decodeString(""));
        mbServer.createMBean(AdapterException.decode(""),
                xsltProcessorName, null);
        mbServer.setAttribute(httpAdaptorName, new Attribute(FileLoaderException.decodeString(""), xsltProcessorName));
        mbServer.invoke(httpAdaptorName,
                AdapterException.decode(""), null, null);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast at run time, so the original throwable propagates unchanged. At
        // the call sites T is inferred as RuntimeException, so callers can write "throw
        // sneakyThrow(t)" without declaring checked exceptions; the method never returns normally.
        throw (T) thrown;
    }
}
