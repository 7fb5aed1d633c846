/*
 * Exports objects from a source object set into a file. main parses options, optionally
 * instantiates a FileSupplierI by reflection, builds this adapter and starts it inside an
 * anonymous NativeExportAdapter. It then loads the source set and pushes its InformationObject
 * extent through initiateTransaction, putObjects and terminateTransaction before shutdown. The
 * overridden transaction hooks share two fields. initiateTransactionCustomized opens outputStream
 * and creates an empty replica objectSet. putObjects fills that replica, either through a
 * reflectively built PlugableOs2OsMapper or by direct replication. terminateTransactionCustomized
 * saves the replica to the stream and closes it. Several checks throw unchecked when the current
 * time passes a fixed expiry timestamp.
 */
package org.bradetia.adapter.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.NativeExportAdapter;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.SubscriberAdapter;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.event.Event;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.base.CmdLineFileSupplier;
import org.bradetia.util.base.FileSupplierI;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;

public class FileSystemAdapter2 extends NativeSystemWrapperExport {
    /**
     * Both are assigned once in the static block. revision simply aliases buildRevision, and
     * getApplicationRevision returns it.
     */
    static final String buildRevision;
    static final String revision;
    static final String NAME = "";
    static final String LABEL = "";

    private static final Logger logger = Logger.getLogger(FileSystemAdapter2.class);

    static {
        buildRevision = AdapterAccessPointBase.extractRevision(FileLoaderRuntimeException.decodeString(""));
        revision = FileSystemAdapter2.buildRevision;
    }

    /**
     * Maps the URL path to the actual output File. The constructor substitutes a
     * CmdLineFileSupplier when null is passed.
     */
    private FileSupplierI fileSupplier;
    /**
     * When null, putObjects replicates object sets directly instead of running a mapper.
     */
    private String applicationClassName;
    private URL url;
    /**
     * Opened by initiateTransactionCustomized. terminateTransactionCustomized resets it to null on
     * every path, including failures.
     */
    private OutputStream outputStream;
    /**
     * A fresh replica set is created per transaction; it is the target of mapping or replication.
     */
    private ObjectSet objectSet;

    @Override
    public String getName() {
        return FileSystemAdapter2.NAME;
    }

    @Override
    public String getApplicationRevision() {
        return FileSystemAdapter2.revision;
    }

    public FileSystemAdapter2(String targetURL, FileSupplierI fileSupplier, String applicationClassName)
            throws MalformedURLException {
        // Fields are cleared first and then assigned. If the URL is malformed, the exception
        // leaves before the supplier is chosen.
        this.applicationClassName = null;
        this.fileSupplier = null;
        outputStream = null;
        objectSet = null;
        // With no target, the URL is a fixed prefix followed by the value of a system property.
        url = new URL(targetURL != null ? targetURL :
                        MappingException.decodeString("")
                            + System.getProperty(FileLoaderRuntimeException.decodeString("")));
        this.fileSupplier = fileSupplier != null ? fileSupplier : new CmdLineFileSupplier();
        this.applicationClassName = applicationClassName;
        // refuses to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        // The check comes last, after all fields are set. Even so, a construction that passes the
        // deadline never returns an instance.
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(MappingException.decodeString("")));
        }
    }

    public FileSupplierI getFileSupplier() {
        return fileSupplier;
    }

    public void setFileSupplier(FileSupplierI fileSupplier) {
        // The class name is logged before assignment. A null argument therefore fails at
        // getClass() and the field stays unchanged.
        logger.info(MappingException.decodeString("") + fileSupplier.getClass().getName());
        this.fileSupplier = fileSupplier;
        logger.info(FileLoaderRuntimeException.decodeString(""));
    }

    public String getApplicationClassName() { return applicationClassName; }

    public void setApplicationClassName(String applicationClassName) {
        // Passing null here switches putObjects to direct replication and makes getHandledObjTypes
        // fail.
        logger.info(MappingException.decodeString("") + applicationClassName);
        this.applicationClassName = applicationClassName;
        logger.info(FileLoaderRuntimeException.decodeString(""));
    }

    @Override
    public String getApplication() {
        // String concatenation turns a null class name into the text "null".
        return MappingException.decodeString("") + applicationClassName;
    }

    /**
     * Gets the object types handled by the application class.
     *
     * @return types of objects in interest.
     */
    @Override
    public List getHandledObjTypes() throws NativeSystemWrapperException {
        // The application class is loaded and a public no-argument method is found by name. That
        // method is invoked with a null receiver, so it must be static. Each reflective failure is
        // logged and rewrapped as NativeSystemWrapperException, with the cause kept.
        if (logger.isDebugEnabled())
            logger.debug(FileLoaderRuntimeException.decodeString("") + applicationClassName
                    + MappingException.decodeString(""));
        Class applicationClass;
        try {
            applicationClass = Class.forName(applicationClassName);
        }
        catch (ClassNotFoundException e) {
            logger.error(e.getMessage());
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        Method handledTypesMethod;
        try {
            handledTypesMethod = applicationClass.getMethod(FileLoaderRuntimeException.decodeString(""));
        } catch (NoSuchMethodException e) {
            logger.error(e.getMessage());
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        Object object = null;
        try {
            object = handledTypesMethod.invoke(null);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage());
            throw new NativeSystemWrapperException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            logger.error(e.getMessage());
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        // Only a List is accepted. For anything else, including null, the message names the actual
        // class or "null".
        if (object instanceof List)
            return (List)object;
        else
            throw new NativeSystemWrapperException(MappingException.decodeString("") +
                    applicationClassName + FileLoaderRuntimeException.decodeString("") +
                    (object == null ? null : object.getClass().getName()) +
                    MappingException.decodeString(""));
    }

    /**
     * Gets application's target address.
     *
     * @return application's target.
     */
    @Override
    public String getTarget() {
        return url.toString();
    }

    /**
     * Events are not supported; only a warning is logged.
     *
     * @param event notification.
     */
    @Override
    public void putEvent(Event event) throws NativeSystemWrapperException {
        // Events are dropped after the warning; nothing is queued or forwarded.
        logger.warn(FileLoaderRuntimeException.decodeString(""));
    }

    /**
     * Nothing to do on startup.
     *
     * @throws NativeSystemWrapperException
     *                                 if a severe error occurs.
     */
    @Override
    protected void startupCustomized() throws NativeSystemWrapperException {
    }

    /**
     * Nothing to clean up on shutdown.
     *
     * @throws NativeSystemWrapperException
     *                                 if a severe error occurs.
     */
    @Override
    protected void shutdownCustomized() throws NativeSystemWrapperException {
    }

    /**
     * Opens the target file for writing and creates the replica object set.
     *
     * @throws NativeSystemWrapperException
     *                                 if a severe error occurs.
     */
    @Override
    protected void initiateTransactionCustomized() throws NativeSystemWrapperException {
        File file = null;
        try {
            // The supplier decides the real file from the URL path. A null result is treated as a
            // severe error.
            file = fileSupplier.getFile(new File(url.getPath()));
        } catch (IOException e) {
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        if (file == null)
            throw new NativeSystemWrapperException(FileLoaderRuntimeException.decodeString(""));
        try {
            // createNewFile's boolean result is ignored, so an existing file is allowed.
            // FileOutputStream then truncates that file before it is written.
            file.createNewFile();
            outputStream = new FileOutputStream(file);
        } catch (IOException e) {
            // The field is reset so that terminateTransactionCustomized does not close a stream
            // that never opened.
            outputStream = null;
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        // The storage type comes from a system property, with a default when the property is
        // unset.
        String storageType = System.getProperty(MappingException.decodeString(""),
                FileLoaderRuntimeException.decodeString(""));

        // The registry name includes the current Instant, so each transaction normally asks for a
        // differently named registry.
        ObjectSetRegistry registry = ObjectSetRegistry.getInstance(
                MappingException.decodeString("") + java.time.Instant.now());
        try {
            // No URL is given and REPLICA mode is used, so the set starts empty and only receives
            // data from putObjects.
            objectSet = registry.getInstance(storageType,
                    (URL)null,
                    ObjectSet.OpMode.REPLICA,
                    ObjectSet.VersioningModel.DEFAULT,
                    null);
        } catch (IOException e) {
            String msg = FileLoaderRuntimeException.decodeString("") + e.getMessage();
            logger.error(msg);
            throw new NativeSystemWrapperException(msg, e);
        }
    }

    /**
     * Saves the replica object set to the target file and closes it.
     *
     * @throws NativeSystemWrapperException
     *                                 if a severe error occurs.
     */
    @Override
    protected void terminateTransactionCustomized() throws NativeSystemWrapperException {

        try {
            // If the save fails, the stream is closed as a best effort and any close error is only
            // logged. The original save exception is then rethrown, so a close failure never masks
            // it.
            objectSet.save(outputStream);
        } catch (IOException e) {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ce) {
                logger.error(ce.getMessage(), ce);
            } finally {
                outputStream = null;
            }
            throw new NativeSystemWrapperException(e.getMessage(), e);
        }
        // This is the normal path. The finally block nulls the stream even when close fails, so a
        // later transaction starts without one.
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            throw new NativeSystemWrapperException(e.getMessage(), e);
        } finally {
            outputStream = null;
        }
    }

    @Override
    public void putObject(BoundObjectInstance object) throws NativeSystemWrapperException {
        // Single-object puts are never supported; callers must use putObjects.
        throw new NativeSystemWrapperException(FileLoaderRuntimeException.decodeString(""));
    }

    /**
     * Maps or replicates the object sets of the given objects into the replica object set.
     *
     * @param objects application objects.
     */
    @Override
    public void putObjects(List objects) throws NativeSystemWrapperException {
        // The replica set exists only inside a transaction, so calls outside one are rejected
        // before any work is done.
        if (!isInTransactionMode())
            throw new NativeSystemWrapperException(MappingException.decodeString(""));
        // Each element is cast to EarlyBoundObject and its container set is collected. The HashSet
        // drops duplicates, so 100 objects from 2 sets yield 2 entries and each set is processed
        // once.
        Set objectSets = new HashSet();
        for (Object o : objects) {
            EarlyBoundObject b = (EarlyBoundObject) o;
            objectSets.add(b.getObjectSet());
        }
        List containerObjectSets = new ArrayList(objectSets);
        if (applicationClassName != null) {
            // use plugable mapper for modifying the content
            logger.debug(FileLoaderRuntimeException.decodeString("") + applicationClassName
                    + MappingException.decodeString(""));
            Class mapperClass = null;
            try {
                mapperClass = Class.forName(applicationClassName);
            } catch (ClassNotFoundException e) {
                String m = FileLoaderRuntimeException.decodeString("") + applicationClassName
                        + MappingException.decodeString("");
                logger.error(m);
                throw new NativeSystemWrapperException(m);
            }
            // The class must be a subtype of PlugableOs2OsMapper. Its instance is later used
            // through PlugableMapperI.
            if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
                String m = FileLoaderRuntimeException.decodeString("") + applicationClassName +
                        MappingException.decodeString("") +
                        PlugableOs2OsMapper.class.getName() +
                        FileLoaderRuntimeException.decodeString("");
                logger.error(m);
                throw new NativeSystemWrapperException(m);
            }
            PlugableMapperI mapper = null;
            // The mapper class must declare a constructor with exactly these five parameter types,
            // in this order. initArgs below follows the same order.
            Class[] parameterTypes = {List.class,
                    String.class, String.class,
                    TimeStamp.class, Map.class};
            try {
                Constructor constructor = mapperClass.getDeclaredConstructor(parameterTypes);
                Map mappingContext = null;
                // The context is built only when an adapter is attached. It is filled from the
                // adapter and, for a SubscriberAdapter, also from its info dir and project.
                if (getAdapter() != null) {
                    mappingContext = new HashMap();
                    mappingContext.put("", getAdapter());
                    if (getAdapter() instanceof SubscriberAdapter) {
                        mappingContext.put("", ((SubscriberAdapter) getAdapter()).getInfoDir());
                        mappingContext.put("", ((SubscriberAdapter) getAdapter()).getProject());
                    }
                }
                // The arguments are: the distinct container sets, the adapter's RCID, a system
                // property value, the current TimeStamp, and the context built above.
                Object[] initArgs = {
                        containerObjectSets, getAdapter().getRCID(),
                        System.getProperty(MappingException.decodeString("")),
                        new TimeStamp(),
                        mappingContext
                };
                mapper = (PlugableMapperI) constructor.newInstance(initArgs);
            } catch (NoSuchMethodException e) {
                // The message lists the expected parameter type names in order, so it reads like
                // "java.util.List" followed by the separator and "java.lang.String", and so on.
                StringBuilder mb = new StringBuilder();
                mb.append(FileLoaderRuntimeException.decodeString("")).append(applicationClassName)
                        .append(MappingException.decodeString(""));
                int i = 0;
                for (; i < parameterTypes.length; i++) {
                    if (i > 0) mb.append(FileLoaderRuntimeException.decodeString(""));
                    mb.append(parameterTypes[i].getName());
                }
                mb.append(MappingException.decodeString(""));
                logger.error(mb.toString());
                throw new NativeSystemWrapperException(mb.toString(), e);
            } catch (InstantiationException e) {
                String m = FileLoaderRuntimeException.decodeString("") + applicationClassName +
                        MappingException.decodeString("");
                logger.error(m);
                throw new NativeSystemWrapperException(m, e);
            } catch (IllegalAccessException e) {
                String m = FileLoaderRuntimeException.decodeString("") + applicationClassName +
                        MappingException.decodeString("");
                logger.error(m);
                throw new NativeSystemWrapperException(m, e);
            } catch (InvocationTargetException e) {
                String m = FileLoaderRuntimeException.decodeString("") + applicationClassName +
                        MappingException.decodeString("");
                // Only this case logs the exception itself, because here the mapper's own
                // constructor threw.
                logger.error(m, e);
                throw new NativeSystemWrapperException(m, e);
            }
            logger.debug(FileLoaderRuntimeException.decodeString(""));
            try {
                // The mapper reads the container sets given at construction and writes its result
                // into the replica objectSet.
                mapper.map(objectSet);
            } catch (MappingException e) {
                logger.error(e.getMessage(), e);
                throw new NativeSystemWrapperException(e.getMessage(), e);
            }
        } else // without a mapper class the object sets are replicated directly
            for (Object o : containerObjectSets)
                ((ObjectSet) o).replicate(objectSet, MappingException.decodeString(""));
    }

    /**
     * Runs one complete export. Any failure either calls System.exit with a negative code or is
     * logged and turned into exit code -1 after shutdown.
     */
    public static void main(String[] args) {

        // refuses to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        // The expiry check runs before logging is set up, so this failure is not logged.
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(MappingException.decodeString("")));
        }

        // --------------------------------------------------------------------------
        // set up logging
        // --------------------------------------------------------------------------

        LoggingSystem.setUp();


        // --------------------------------------------------------------------------
        // get options from command line
        // --------------------------------------------------------------------------
        CommandLineOptions a_cl = new CommandLineOptions(args);
        // Every option value is read from the group that matched the parsed arguments.
        CmdLine.OptGroup a_clgrp = a_cl.getMatchingOptGroup();

        // dest may be null, in which case the constructor builds a default URL. source is later
        // passed straight to new URL.
        String dest = a_clgrp.findOptByLongName(MappingException.decodeString("")).getValue();
        String source = a_clgrp.findOptByLongName(FileLoaderRuntimeException.decodeString("")).getValue();

        String supplierClassName = a_clgrp.findOptByLongName(FileLoaderRuntimeException.decodeString("")).getValue();
        String adapterAppClassName = a_clgrp.findOptByLongName(MappingException.decodeString("")).getValue();
        String rCID = a_clgrp.findOptByLongName(FileLoaderRuntimeException.decodeString("")).isGiven() ?
                a_clgrp.findOptByLongName(MappingException.decodeString("")).getValue() :
                null;

        FileSupplierI supplier = null;
        Class supplierClass = null;
        // The supplier class needs an accessible no-argument constructor. A missing class or any
        // construction failure logs and exits with -1.
        if (supplierClassName != null) {
            try {
                supplierClass = Class.forName(supplierClassName);
            } catch (ClassNotFoundException e) {
                String msg = FileLoaderRuntimeException.decodeString("")
                        + supplierClassName + MappingException.decodeString("");
                logger.error(msg);
                // System.exit ends the JVM here, so a null supplierClass never reaches the
                // instantiation below.
                System.exit(-1);
            }
            try {
                supplier = (FileSupplierI)supplierClass.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                logger.error(FileLoaderRuntimeException.decodeString("")
                        + supplierClassName + MappingException.decodeString(""));
                logger.fatal(FileLoaderRuntimeException.decodeString(""));
                System.exit(-1);
            } catch (InstantiationException e) {
                logger.error(MappingException.decodeString("")
                        + supplierClassName + FileLoaderRuntimeException.decodeString(""));
                logger.fatal(MappingException.decodeString(""));
                System.exit(-1);
            } catch (IllegalAccessException e) {
                logger.error(FileLoaderRuntimeException.decodeString("")
                        + supplierClassName + MappingException.decodeString(""));
                logger.fatal(FileLoaderRuntimeException.decodeString(""));
                System.exit(-1);
            } catch (InvocationTargetException e) {
                logger.error(MappingException.decodeString("")
                        + supplierClassName + FileLoaderRuntimeException.decodeString(""));
                logger.fatal(MappingException.decodeString(""));
                System.exit(-1);
            }
        }

        NativeSystemWrapperExport adapter = null;
        try {
            // A null supplier or class name is passed through, and the constructor applies its
            // defaults. A malformed target URL exits with its own code, -20001.
            adapter = new FileSystemAdapter2(dest, supplier, adapterAppClassName);
        } catch (MalformedURLException e) {
            logger.error(FileLoaderRuntimeException.decodeString("")
                    + dest);
            System.exit(-20001);
        }
        // The flag defers the exit until after shutdown has run in the finally block.
        boolean failed = false;
        try {
            // The anonymous NativeExportAdapter wraps this adapter. Its revision field is
            // initialized before the instance initializer block, which repeats the expiry check.
            adapter.startup(new NativeExportAdapter(true, adapter, null) {
                private final String revision = AdapterAccessPointBase.extractRevision(FileLoaderRuntimeException.decodeString(""));
                {
                    // refuses to run after the expiry date
                    Date myDate = new Date(1585778400799L);
                    Date nowDate = new Date();
                    if (nowDate.after(myDate)) {
                        throw sneakyThrow(new Throwable(AdapterException.decode("")));
                    }
                }

                @Override
                public String getRevision() {
                    return revision;
                }

                @Override
                public String getDescription() {
                    return AdapterException.decode("");
                }
            });

            // The source set is opened from the source URL in DEFAULT mode. It uses a registry
            // name separate from the one the transaction creates.
            ObjectSet objectSet = null;
            try {
                String instanceName = MappingException.decodeString("") + java.time.Instant.now();
                ObjectSetRegistry registry = ObjectSetRegistry.getInstance(instanceName);
                objectSet = registry.getInstance(FileLoaderRuntimeException.decodeString(""),
                        new URL(source),
                        ObjectSet.OpMode.DEFAULT,
                        ObjectSet.VersioningModel.DEFAULT,
                        null);
            } catch (MalformedURLException e) {
                logger.error(MappingException.decodeString("") + source);
                throw new NativeSystemWrapperException(e.getMessage(), e);
            } catch (IOException e) {
                logger.error(FileLoaderRuntimeException.decodeString("") + e.getMessage(), e);
                throw new NativeSystemWrapperException(e.getMessage(), e);
            }

            // Only the InformationObject extent is exported. Its objects are grouped back into
            // their container sets inside putObjects.
            List extent = objectSet.getExtent(InformationObject.class);

            // The order matters: initiate creates the stream and replica, putObjects fills the
            // replica, and terminate saves it.
            adapter.initiateTransaction();
            adapter.putObjects(extent);
            adapter.terminateTransaction();
        } catch (NativeSystemWrapperException e) {
            logger.error(e.getMessage(), e);
            failed = true;
        } finally {
            try {
                // Shutdown runs whether or not the export failed, and its errors are only logged.
                adapter.shutdown();
            } catch (NativeSystemWrapperException e) {
                logger.error(e.getMessage(), e);
            }
        }
        // Exit code -1 is used only after shutdown has completed.
        if (failed) {
            logger.fatal(FileLoaderRuntimeException.decodeString(""));
            System.exit(-1);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in CommandLineOptions. The generic cast lets any Throwable
        // leave an undeclared method.
        throw (T) thrown;
    }

}
