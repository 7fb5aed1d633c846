/*
 * Polls a directory for changed files and turns their contents into information objects through a
 * pluggable mapper. startupCustomized checks the target URL's path, creates a lock file there and
 * builds a DirectoryChangeScanner from the snapshot named in the adapter status. getInfoObjects
 * holds the lock only while scanning and recording a new snapshot, then loads each changed file
 * into either one shared Repository or a list of ObjectSets and maps it into the results.
 * isSrcDataLateBound fixes that choice once from the configured mapper class, and
 * resolveMapperClass may swap an abstract mapper for a schema-specific subclass. main drives one
 * startup, poll and shutdown from the command line.
 */
package org.bradetia.adapter.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.InformationObjectEntryWrapper;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperImport;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.StringDecoder;
import org.bradetia.adapter.WaitPointRegistry;
import org.bradetia.adapter.util.DirectoryChangeScanner;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.adapter.util.LockFile;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Inforef;
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.RepositoryException;
import org.bradetia.dataset.Schema;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.mapping.RepositoryMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;

/**
 * Import adapter whose source is the file system; getNativeObjects, removeNativeObjects and
 * getInfoObjectsImpl all throw UnsupportedOperationException, so callers must go through
 * getInfoObjects and getERMObject.
 */
public class FileSystemAdapter extends NativeSystemWrapperImport {
    private static final Logger log = Logger.getLogger(FileSystemAdapter.class);
    /**
     * Revision string, shared below as applicationRevision.
     */
    static final String revision = AdapterAccessPointBase.extractRevision(StringDecoder.decode(""));
    /**
     * Wait-point code passed to waitPoint before each changed file is handled; the static block
     * registers the same value.
     */
    public static final byte WAIT_BEFORE = -11;
    /**
     * Wait-point code passed to waitPoint after a changed file has been mapped; directory entries
     * skipped in the loop never reach it.
     */
    public static final byte WAIT_AFTER = -12;
    private static final String ADAPTER_NAME = "";
    static final String DIRECTORY_KEY = "";
    static final String PROJECT_KEY = "";
    /**
     * Set by the constructor; only its path part is used, as the watched directory checked in
     * startupCustomized.
     */
    private URL target = null;
    /**
     * File filter handed unchanged to the DirectoryChangeScanner.
     */
    private String filter = null;
    /**
     * Fully qualified name of the mapper class to load, or null to fall back to
     * FileSystemAdapterMapper.
     */
    private String application = null;
    /**
     * Cache for isSrcDataLateBound: null until first asked, then true for a RepositoryMapper and
     * false for a PlugableOs2OsMapper.
     */
    Boolean lateBound = null;
    /**
     * Created in startupCustomized inside the watched directory; getInfoObjects holds it across
     * the change scan and the recording of the snapshot name.
     */
    private LockFile lock = null;
    /**
     * Created in startupCustomized; each scanChanges call compares the directory with the previous
     * snapshot and writes a new snapshot file.
     */
    private DirectoryChangeScanner fileSource;
    static final String applicationRevision = revision;

    static {
        // Registers the codes -11 and -12, equal to WAIT_BEFORE and WAIT_AFTER, each with a
        // string, for the waitPoint calls made around every file in getInfoObjects.
        WaitPointRegistry.register((byte) -11, FileStringDecoder.decode(""));
        WaitPointRegistry.register((byte) -12, StringDecoder.decode(""));
    }

    /**
     * Runs one poll from the command line: parses options, builds and starts the adapter with a
     * PublisherBase.Null publisher, fetches all changed files into a replica object set, prints or
     * dumps the results and shuts down. Any Throwable, checked or not, leaves through sneakyThrow,
     * so the declared IOException is not the only exception a caller can see.
     */
    public static void main(String[] args) throws IOException {
        try {
            // refuse to run after the build's expiry date
            Date expiry = new Date(1585778400799L);
            if (new Date().after(expiry)) {
                throw new Throwable(FileStringDecoder.decode(""));
            }

            LoggingSystem.setUp();
            // CmdLine picks the option group matching args; every option lookup below is by long
            // name within that group.
            CmdLine.OptGroup group = new FileSystemAdapterOptions(args).getMatchingOptGroup();

            String targetUrl = group.findOptByLongName(StringDecoder.decode("")).getValue();
            String filter = group.findOptByLongName(FileStringDecoder.decode("")).getValue();
            String application = group.findOptByLongName(StringDecoder.decode("")).getValue();
            String rcid = group.findOptByLongName(FileStringDecoder.decode("")).isGiven()
                    ? group.findOptByLongName(StringDecoder.decode("")).getValue() : null;
            // Presence of this flag switches from printing object sets to writing one file per
            // information object.
            boolean dump = group.findOptByLongName(FileStringDecoder.decode("")).isGiven();
            NativeSystemWrapperImport adapter;

            // Only URL syntax can fail here; the constructor passes MalformedURLException through
            // sneakyThrow unchanged, so it lands in this catch.
            try {
                adapter = new FileSystemAdapter(targetUrl, filter, application);
            } catch (MalformedURLException e1) {
                log.error(StringDecoder.decode("") + e1.getMessage());
                throw new AdapterException(FileStringDecoder.decode(""), e1);
            }

            try {
                // getInfoObjects uses lock and fileSource, which only startupCustomized assigns,
                // so both must exist before the poll below.
                adapter.startup(new PublisherBase.Null(true, adapter));
            } catch (NativeSystemWrapperException e1) {
                log.error(StringDecoder.decode("") + e1.getMessage());
                throw new AdapterException(e1.getMessage(), e1);
            }

            // The registry name ends with the current instant, so each run asks for a name of its
            // own.
            ObjectSetRegistry registry = ObjectSetRegistry.getInstance(FileStringDecoder.decode("") + Instant.now());
            ObjectSet sourceSet;

            try {
                // Replica set that receives the mapped objects of the whole poll.
                sourceSet = registry.getInstance(StringDecoder.decode(""), FileStringDecoder.decode(""), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
            } catch (IOException e1) {
                log.error(StringDecoder.decode("") + e1.getMessage());
                throw new AdapterException(FileStringDecoder.decode(""), e1);
            }

            HashMap objectMap = new HashMap();
            List results = new ArrayList();

            try {
                // The directory argument is null, so the mapper parameters built in getInfoObjects
                // hold only the adapter, with no directory or project entry.
                adapter.getInfoObjects(null, sourceSet, objectMap, results);
            } catch (NativeSystemWrapperException e1) {
                log.error(e1.getMessage(), e1);
                throw new AdapterException(StringDecoder.decode(""), e1);
            }

            // Without dump the whole target set is printed once, after a header line.
            if (!dump) {
                System.out.println(FileStringDecoder.decode(""));
                sourceSet.save(System.out);
            }

            // Events are logged, information objects are printed or dumped, and any other result
            // type is logged as an error and skipped.
            for (Object result : results) {
                if (result instanceof Event) {
                    Event event = (Event) result;
                    log.info(StringDecoder.decode("") + event.getPOID() + FileStringDecoder.decode("") + event);
                    continue;
                }
                if (result instanceof InformationObject) {
                    InformationObject object = (InformationObject) result;
                    if (dump) {
                        log.info(StringDecoder.decode("") + object.getPOID());
                        InformationObjectEntry entry = new InformationObjectEntryWrapper(object);
                        // The output file name comes from the object's full POID through
                        // FileNameMapper, followed by a fixed suffix.
                        String fileName = FileNameMapper.string2file(entry.getPOID().getFullID()) + FileStringDecoder.decode("");
                        File file = new File(fileName);
                        ObjectSet objectSet = null;

                        try {
                            // Each dumped object gets a fresh replica set, which getERMObject
                            // fills with the object rebuilt from its contributors and which is
                            // then saved to the file.
                            file.createNewFile();
                            FileOutputStream stream = new FileOutputStream(file);
                            objectSet = registry.getInstance(StringDecoder.decode(""), FileStringDecoder.decode(""), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
                            adapter.getERMObject(entry, objectSet);
                            objectSet.save(stream);
                            stream.close();
                        } catch (IOException e1) {
                            log.error(e1.getMessage(), e1);
                            log.fatal(StringDecoder.decode(""));
                            // Any failure while dumping ends the JVM with status -1, so objectSet
                            // is non-null whenever control reaches remove below.
                            System.exit(-1);
                        } catch (NativeSystemWrapperException e1) {
                            log.error(e1.getMessage(), e1);
                            log.fatal(FileStringDecoder.decode(""));
                            System.exit(-1);
                        }
                        // Frees the per-object set before the next result is handled.
                        objectSet.remove();
                        continue;
                    }
                    // The non-dump path casts each InformationObject to EarlyBoundObject to print
                    // the object's own set, headed by that set's RCID.
                    System.out.println(StringDecoder.decode("") + ((EarlyBoundObject) object).getObjectSet().getRCID());
                    ((EarlyBoundObject) object).getObjectSet().save(System.out);
                    System.out.println(FileStringDecoder.decode(""));
                    continue;
                }
                log.error(StringDecoder.decode("") + result.getClass().getName());
            }

            try {
                // A failing shutdown is only logged; all output has been written by then.
                adapter.shutdown();
            } catch (NativeSystemWrapperException e1) {
                log.error(e1.getMessage(), e1);
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void getInfoObjectsImpl(Collection objects, InformationDirectory directory, ObjectSet targetSet, Map objectMap, List results) throws NativeSystemWrapperException {
        throw new UnsupportedOperationException(StringDecoder.decode(""));
    }

    @Override
    public String getTarget() {
        // target is non-null on any constructed instance, since the constructor fails otherwise.
        return this.target.toString();
    }

    @Override
    public String getApplicationRevision() {
        return applicationRevision;
    }

    @Override
    public String getApplication() {
        // application may be null, in which case string concatenation appends the text "null".
        return FileStringDecoder.decode("") + this.application;
    }

    @Override
    public void getInfoObjects(InformationDirectory directory, ObjectSet targetSet, Map objectMap, List results) throws NativeSystemWrapperException {
        Repository repository = null;
        List sourceSets = null;
        File snapshot = null;
        // Stays true until every file is mapped; the catch block reads it to decide whether to
        // delete the new snapshot.
        boolean failed = true;

        try {
            // Late-bound mode keeps one Repository with schema autoloading for the whole poll;
            // early-bound mode keeps a list that receives one ObjectSet per file.
            if (this.isSrcDataLateBound()) {
                repository = new Repository(this.getSourceDictionary());
                repository.autoloadSchema(true);
            } else {
                sourceSets = new ArrayList();
            }

            this.getAdapter().getStatus().getLastPoll();
            Date now = new Date();
            // now serves three roles: the stored poll time, the scan time and the suffix of the
            // snapshot name.
            this.getAdapter().getStatus().setLastPoll(now);

            try {
                // Lock failures are reported differently: interruption and an existing lock become
                // AdapterException, while an I/O error becomes a NativeSystemWrapperException
                // naming the lock directory.
                this.lock.acquire(5);
            } catch (InterruptedException e1) {
                log.error(e1.getMessage(), e1);
                throw new AdapterException(FileStringDecoder.decode(""), e1);
            } catch (IOException e1) {
                String message = StringDecoder.decode("") + this.lock.getDirectory() + FileStringDecoder.decode("") + e1.getMessage();
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            } catch (LockExistsException e1) {
                log.error(e1.getMessage(), e1);
                throw new AdapterException(StringDecoder.decode(""), e1);
            }

            // The suffix is now in epoch milliseconds, e.g. 1000 for one second after the epoch,
            // so successive polls get distinct names unless they fall in the same millisecond; the
            // file sits in the adapter's status directory.
            String snapshotName = FileStringDecoder.decode("") + now.getTime();
            snapshot = new File(this.getAdapter().getStatus().getDirectory(), snapshotName);
            List[] changes = null;

            try {
                // Only changes[0] is used below, as the list of changed files; the lock is
                // released before a scan failure is rethrown.
                changes = this.fileSource.scanChanges(now, snapshot);
            } catch (IOException e1) {
                log.error(e1.getMessage(), e1);
                this.lock.release();
                throw new NativeSystemWrapperException(e1.getMessage(), e1);
            }

            // The new snapshot name goes into the adapter status while the lock is still held, so
            // the scan and its record happen under one lock.
            this.getAdapter().getStatus().setProperty(StringDecoder.decode(""), snapshotName);
            // Everything from here on, including mapping, runs without the lock.
            this.lock.release();
            PlugableMapperI mapper = null;
            Iterator files = changes[0].iterator();

            while (files.hasNext()) {
                // Only a PublisherBase adapter gets wait points; a directory entry reaches
                // WAIT_BEFORE but is skipped before WAIT_AFTER.
                if (this.getAdapter() instanceof PublisherBase) {
                    ((PublisherBase) this.getAdapter()).waitPoint(WAIT_BEFORE);
                }

                File file = (File) files.next();
                // Directories in the change list are logged and skipped.
                if (file.isDirectory()) {
                    log.info(FileStringDecoder.decode("") + file);
                    continue;
                }

                log.info(StringDecoder.decode("") + file);
                if (log.isDebugEnabled()) {
                    log.debug(FileStringDecoder.decode(""));
                }

                if (this.isSrcDataLateBound()) {
                    if (log.isDebugEnabled()) {
                        log.debug(StringDecoder.decode(""));
                    }

                    // Adds the file's datasets to the shared repository, which the finally block
                    // below empties again.
                    repository.importData(file.toURI());
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(FileStringDecoder.decode(""));
                    }

                    try {
                        // The schema name comes from a system property with a default; each file
                        // is parsed into a new DEFAULT-mode ObjectSet from a registry named with
                        // the current instant.
                        String schemaName = System.getProperty(StringDecoder.decode(""), FileStringDecoder.decode(""));
                        sourceSets.add(ObjectSetRegistry.getInstance(StringDecoder.decode("") + Instant.now()).getInstance(schemaName, new InputStreamReader(new FileInputStream(file)), ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null));
                    } catch (IOException e1) {
                        throw new NativeSystemWrapperException(e1.getMessage(), e1);
                    }
                }

                Class mapperClass;
                if (this.isSrcDataLateBound()) {
                    // Resolved for every file because an abstract configured class leads to a
                    // subclass that depends on the schema of the data just loaded.
                    mapperClass = this.resolveMapperClass(repository);
                } else {
                    mapperClass = this.resolveMapperClass(sourceSets);
                }

                String mapperName = mapperClass.getName();
                if (log.isDebugEnabled()) {
                    log.debug(FileStringDecoder.decode("") + mapperName);
                }

                // a new mapper is only created when the required mapper class changes
                if (mapper == null || mapper.getClass() != mapperClass) {
                    // The resolved class must fit the mode, since the constructor signature and
                    // arguments below differ by mode.
                    if (this.isSrcDataLateBound()) {
                        if (!RepositoryMapper.class.isAssignableFrom(mapperClass)) {
                            String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("") + RepositoryMapper.class.getName() + StringDecoder.decode("");
                            log.error(message);
                            throw new NativeSystemWrapperException(message);
                        }
                    } else if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
                        String message = FileStringDecoder.decode("") + mapperName + StringDecoder.decode("") + PlugableOs2OsMapper.class.getName() + FileStringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message);
                    }

                    try {
                        Class[] parameterTypes;
                        if (this.isSrcDataLateBound()) {
                            parameterTypes = new Class[]{Repository.class, String.class, String.class, TimeStamp.class, Map.class};
                        } else {
                            parameterTypes = new Class[]{List.class, String.class, String.class, TimeStamp.class, Map.class};
                        }

                        // getDeclaredConstructor needs this exact signature;
                        // FileSystemAdapterMapper's List constructor matches the early-bound form.
                        Constructor constructor = mapperClass.getDeclaredConstructor(parameterTypes);
                        Map parameters = new HashMap();
                        // Directory and project are added only when a directory is given; main
                        // passes null, so only the adapter goes in.
                        if (directory != null) {
                            parameters.put("", directory);
                            parameters.put("", directory.getProjectByName(this.getAdapter().getProjectName()));
                        }
                        parameters.put("", this.getAdapter());

                        Object[] arguments;
                        if (this.isSrcDataLateBound()) {
                            // The mapper's TimeStamp is the file's last-modified time.
                            arguments = new Object[]{repository, this.getAdapter().getRCID(), this.getAdapter().getDefaultUserId(), new TimeStamp(file.lastModified()), parameters};
                        } else {
                            arguments = new Object[]{sourceSets, this.getAdapter().getRCID(), this.getAdapter().getDefaultUserId(), new TimeStamp(file.lastModified()), parameters};
                        }

                        // A reused mapper still holds the same repository or sourceSets list,
                        // which the finally block empties and the next file refills, so it sees
                        // each new file's data; it keeps the TimeStamp and parameters of the file
                        // that created it.
                        mapper = (PlugableMapperI) constructor.newInstance(arguments);
                    } catch (NoSuchMethodException e1) {
                        String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message, e1);
                    } catch (InstantiationException e1) {
                        String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message, e1);
                    } catch (IllegalAccessException e1) {
                        String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message, e1);
                    } catch (InvocationTargetException e1) {
                        String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message, e1);
                    }
                }

                try {
                    if (log.isDebugEnabled()) {
                        log.debug(StringDecoder.decode(""));
                    }

                    // Mapping appends to results and fills targetSet; the same objectMap is passed
                    // for every file of the poll.
                    mapper.map(results, targetSet, objectMap);
                    if (log.isDebugEnabled()) {
                        log.debug(FileStringDecoder.decode(""));
                    }
                } catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                    throw new NativeSystemWrapperException(e1.getMessage(), e1);
                } finally {
                    if (this.isSrcDataLateBound()) {
                        if (repository != null) {
                            Iterator datasets = repository.getDatasets().iterator();

                            while (datasets.hasNext()) {
                                Dataset dataset = (Dataset) datasets.next();
                                if (log.isDebugEnabled()) {
                                    log.debug(StringDecoder.decode("") + dataset.getId() + FileStringDecoder.decode(""));
                                }

                                try {
                                    // A dataset that cannot be removed is logged and the loop goes
                                    // on.
                                    repository.removeDataset(dataset);
                                } catch (RepositoryException e1) {
                                    log.error(e1.getMessage(), e1);
                                }
                            }
                        }
                    } else if (sourceSets != null) {
                        Iterator sets = sourceSets.iterator();

                        while (sets.hasNext()) {
                            ObjectSet set = (ObjectSet) sets.next();
                            if (log.isDebugEnabled()) {
                                log.debug(StringDecoder.decode("") + set.getRCID() + FileStringDecoder.decode(""));
                            }

                            // The set leaves the list before it is removed, so the list is empty
                            // when the next file is added.
                            sets.remove();
                            set.remove();
                        }
                    }
                }

                if (this.getAdapter() instanceof PublisherBase) {
                    ((PublisherBase) this.getAdapter()).waitPoint(WAIT_AFTER);
                }
            }

            // Reached only after every changed file was mapped.
            failed = false;
        } catch (Throwable t) {
            // On any failure the status gets a message, the new snapshot file is deleted if it was
            // written, and the same throwable is rethrown.
            if (failed) {
                if (log.isDebugEnabled()) {
                    log.debug(StringDecoder.decode("") + snapshot);
                }

                this.getAdapter().getStatus().setMessage(FileStringDecoder.decode(""));
                if (snapshot != null && snapshot.exists()) {
                    snapshot.delete();
                }
            }

            throw t;
        }

        if (failed) {
            if (log.isDebugEnabled()) {
                log.debug(StringDecoder.decode("") + snapshot);
            }

            this.getAdapter().getStatus().setMessage(FileStringDecoder.decode(""));
            if (snapshot != null && snapshot.exists()) {
                snapshot.delete();
            }
        }

    }

    /**
     * Stores the target URL, filter and mapper class name without touching the directory, which
     * startupCustomized checks later. A bad URL raises MalformedURLException; the expiry check
     * follows, and sneakyThrow passes either one out unchanged.
     */
    public FileSystemAdapter(String targetUrl, String filter, String application) throws MalformedURLException {
        super();

        try {
            this.target = new URL(targetUrl);
            this.filter = filter;
            this.application = application;
            Date expiry = new Date(1585778400799L);
            if ((new Date()).after(expiry)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void initiateTransactionCustomized() throws NativeSystemWrapperException {
    }

    @Override
    protected void startupCustomized() throws NativeSystemWrapperException {
        log.info(FileStringDecoder.decode(""));
        // Only the URL's path is used, so host and query parts have no effect.
        File directory = new File(this.target.getPath());
        if (!directory.exists()) {
            throw new NativeSystemWrapperException(StringDecoder.decode("") + this.target + FileStringDecoder.decode("") + directory + StringDecoder.decode(""));
        } else if (!directory.isDirectory()) {
            throw new NativeSystemWrapperException(FileStringDecoder.decode("") + this.target + StringDecoder.decode("") + directory + FileStringDecoder.decode(""));
        } else if (!directory.getParentFile().canWrite()) {
            throw new NativeSystemWrapperException(StringDecoder.decode("") + this.target + FileStringDecoder.decode("") + directory + StringDecoder.decode(""));
        } else {
            if (log.isDebugEnabled()) {
                log.debug(FileStringDecoder.decode(""));
            }

            try {
                this.lock = new LockFile(directory, StringDecoder.decode(""), this.getAdapter().getClass().getName() + FileStringDecoder.decode("") + this.getAdapter().getRCID());
            } catch (IOException e1) {
                String message = StringDecoder.decode("") + directory + FileStringDecoder.decode("") + e1.getMessage();
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            }

            log.info(StringDecoder.decode(""));
            log.info(FileStringDecoder.decode(""));
            String lastSnapshotName = this.getAdapter().getStatus().getProperty(StringDecoder.decode(""));
            // With no snapshot name recorded, e.g. on a first start, lastSnapshot stays null.
            File lastSnapshot = null;
            if (lastSnapshotName != null) {
                lastSnapshot = new File(this.getAdapter().getStatus().getDirectory(), lastSnapshotName);
            }

            try {
                this.fileSource = new DirectoryChangeScanner(directory, null, lastSnapshot, this.filter);
            } catch (IOException e1) {
                String message = FileStringDecoder.decode("") + e1.getMessage();
                throw new NativeSystemWrapperException(message, e1);
            }

            log.info(StringDecoder.decode("") + directory);
        }
    }

    @Override
    protected void shutdownCustomized() throws NativeSystemWrapperException {
    }

    @Override
    protected boolean isSrcDataLateBound() throws NativeSystemWrapperException {
        if (this.lateBound == null) {
            Class mapperClass;
            if (this.application == null) {
                log.info(FileStringDecoder.decode(""));
                String name = FileSystemAdapterMapper.class.getName();

                try {
                    mapperClass = Class.forName(name);
                } catch (ClassNotFoundException e1) {
                    String message = StringDecoder.decode("") + name + FileStringDecoder.decode("");
                    log.error(message);
                    throw new NativeSystemWrapperException(message);
                }
            } else {
                try {
                    mapperClass = Class.forName(this.application);
                } catch (ClassNotFoundException e1) {
                    String message = StringDecoder.decode("") + this.application + FileStringDecoder.decode("");
                    log.error(message);
                    throw new NativeSystemWrapperException(message);
                }
            }

            if (RepositoryMapper.class.isAssignableFrom(mapperClass)) {
                this.lateBound = true;
            } else {
                if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
                    String message = StringDecoder.decode("") + RepositoryMapper.class.getName() + FileStringDecoder.decode("") + PlugableOs2OsMapper.class.getName();
                    log.error(message);
                    throw new NativeSystemWrapperException(message);
                }

                this.lateBound = false;
            }
        }

        // Unboxed here; lateBound is always set once this line is reached.
        return this.lateBound;
    }

    @Override
    public Collection getNativeObjects() throws NativeSystemWrapperException {
        throw new UnsupportedOperationException(StringDecoder.decode(""));
    }

    @Override
    public Collection checkForRetiring() throws NativeSystemWrapperException {
        // Nothing is ever reported for retiring.
        return new HashSet();
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void removeNativeObjects(Collection objects) throws NativeSystemWrapperException {
        throw new UnsupportedOperationException(FileStringDecoder.decode(""));
    }

    /**
     * Checks the loaded source data, loads the configured mapper class and returns it as is unless
     * it is abstract. In that case the data must come from one schema: every dataset's schema id,
     * or every object instance's package name, must agree, and that name picks a concrete class in
     * the mapper's package.
     */
    private Class resolveMapperClass(Object source) throws NativeSystemWrapperException {
        Repository repository = null;
        List sourceSets = null;
        // Late-bound data in a Repository needs at least one dataset; every other source must be a
        // non-empty List holding only ObjectSets.
        if (this.isSrcDataLateBound() && source instanceof Repository) {
            repository = (Repository) source;
            if (repository.getDatasets().isEmpty()) {
                throw new NativeSystemWrapperException(FileStringDecoder.decode(""));
            }
        } else {
            if (!(source instanceof List)) {
                throw new NativeSystemWrapperException(FileStringDecoder.decode(""));
            }

            sourceSets = (List) source;
            if (sourceSets.isEmpty()) {
                throw new NativeSystemWrapperException(StringDecoder.decode(""));
            }

            for (Object element : sourceSets) {
                if (!(element instanceof ObjectSet)) {
                    throw new NativeSystemWrapperException(FileStringDecoder.decode("") + element.getClass().getName() + StringDecoder.decode(""));
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(StringDecoder.decode(""));
        }

        Class mapperClass;
        if (this.application == null) {
            log.info(FileStringDecoder.decode(""));
            String name = FileSystemAdapterMapper.class.getName();
            if (log.isDebugEnabled()) {
                log.debug(StringDecoder.decode("") + name + FileStringDecoder.decode(""));
            }

            try {
                mapperClass = Class.forName(name);
            } catch (ClassNotFoundException e1) {
                String message = StringDecoder.decode("") + name + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug(StringDecoder.decode("") + this.application + FileStringDecoder.decode(""));
            }

            try {
                mapperClass = Class.forName(this.application);
            } catch (ClassNotFoundException e1) {
                String message = StringDecoder.decode("") + this.application + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(StringDecoder.decode(""));
        }

        // an abstract mapper class stands for a family of mappers chosen by the schema of the data
        if (Modifier.isAbstract(mapperClass.getModifiers())) {
            if (log.isDebugEnabled()) {
                log.debug(FileStringDecoder.decode("") + mapperClass.getName() + StringDecoder.decode(""));
            }

            String schemaName = null;
            // Late-bound: each dataset needs an inforef, a schema and a schema id, and all ids
            // must be equal.
            if (this.isSrcDataLateBound()) {
                Iterator datasets = repository.getDatasets().iterator();

                while (datasets.hasNext()) {
                    Dataset dataset = (Dataset) datasets.next();
                    if (log.isDebugEnabled()) {
                        log.debug(FileStringDecoder.decode("") + dataset.getId() + StringDecoder.decode(""));
                    }

                    Inforef inforef = dataset.getInforef();
                    if (inforef == null) {
                        String message = FileStringDecoder.decode("") + dataset.getId();
                        log.error(message);
                        throw new NativeSystemWrapperException(message);
                    }

                    Schema schema = inforef.getSchema();
                    if (schema == null) {
                        String message = StringDecoder.decode("") + dataset.getId();
                        log.error(message);
                        throw new NativeSystemWrapperException(message);
                    }

                    String schemaId = schema.getSchemaId();
                    if (schemaId == null) {
                        String message = FileStringDecoder.decode("") + dataset.getId();
                        log.error(message);
                        throw new NativeSystemWrapperException(message);
                    }

                    if (schemaName != null && !schemaId.equals(schemaName)) {
                        String message = StringDecoder.decode("") + schemaName + FileStringDecoder.decode("") + schemaId + StringDecoder.decode("");
                        log.error(message);
                        throw new NativeSystemWrapperException(message);
                    }

                    schemaName = schemaId;
                }

                if (log.isDebugEnabled()) {
                    log.debug(FileStringDecoder.decode("") + schemaName + StringDecoder.decode(""));
                }
            } else {
                // Early-bound: the package of every ObjectInstance in every set must be the same.
                Iterator sets = sourceSets.iterator();

                while (sets.hasNext()) {
                    ObjectSet set = (ObjectSet) sets.next();
                    if (log.isDebugEnabled()) {
                        log.debug(FileStringDecoder.decode("") + set.getRCID() + StringDecoder.decode(""));
                    }

                    Iterator instances = set.getExtent(ObjectInstance.class).iterator();

                    while (instances.hasNext()) {
                        ObjectInstance instance = (ObjectInstance) instances.next();
                        String packageName = instance.getClass().getPackage().getName();
                        if (schemaName != null && !packageName.equals(schemaName)) {
                            String message = FileStringDecoder.decode("") + schemaName + StringDecoder.decode("") + packageName + FileStringDecoder.decode("");
                            log.error(message);
                            throw new NativeSystemWrapperException(message);
                        }

                        schemaName = packageName;
                    }
                }
            }

            // Happens when no dataset or instance supplied a name, e.g. sets that hold no
            // ObjectInstance.
            if (schemaName == null) {
                String message = FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message);
            }

            if (schemaName.startsWith(StringDecoder.decode(""))) {
                schemaName = schemaName.substring(21);
            }

            // Uppercases only the first character: "orders" becomes "Orders"; an empty schemaName
            // would throw here.
            String capitalizedName = (new StringBuilder()).insert(0, schemaName.substring(0, 1).toUpperCase()).append(schemaName.substring(1)).toString();
            // The class name joins the mapper's package, the schema name and its capitalized form,
            // e.g. package p and "orders" combine p, "orders" and "Orders" with separator strings
            // between them.
            String mapperClassName = mapperClass.getPackage().getName() + FileStringDecoder.decode("") + schemaName + StringDecoder.decode("") + capitalizedName + FileStringDecoder.decode("");
            if (log.isDebugEnabled()) {
                log.debug(StringDecoder.decode("") + mapperClassName + FileStringDecoder.decode(""));
            }

            try {
                return Class.forName(mapperClassName);
            } catch (ClassNotFoundException e1) {
                String message = StringDecoder.decode("") + mapperClassName + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message);
            }
        } else {
            return mapperClass;
        }
    }

    @Override
    protected void terminateTransactionCustomized() throws NativeSystemWrapperException {
    }

    @Override
    public void getERMObject(InformationObjectEntry entry, ObjectSet targetSet) throws NativeSystemWrapperException {
        Repository repository = null;
        List contributors = null;

        try {
            if (this.isSrcDataLateBound()) {
                // The result is cast to Repository or List according to the mode.
                repository = (Repository) this.loadContributors(entry);
            } else {
                contributors = (List) this.loadContributors(entry);
            }

            log.info(StringDecoder.decode(""));
            Class mapperClass;
            if (this.isSrcDataLateBound()) {
                mapperClass = this.resolveMapperClass(repository);
            } else {
                mapperClass = this.resolveMapperClass(contributors);
            }

            String mapperName = mapperClass.getName();
            if (log.isDebugEnabled()) {
                log.debug(FileStringDecoder.decode("") + mapperName);
            }

            if (this.isSrcDataLateBound()) {
                if (!RepositoryMapper.class.isAssignableFrom(mapperClass)) {
                    String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("") + RepositoryMapper.class.getName() + StringDecoder.decode("");
                    log.error(message);
                    throw new NativeSystemWrapperException(message);
                }
            } else if (!PlugableOs2OsMapper.class.isAssignableFrom(mapperClass)) {
                String message = FileStringDecoder.decode("") + mapperName + StringDecoder.decode("") + PlugableOs2OsMapper.class.getName() + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message);
            }

            PlugableMapperI mapper;

            try {
                Class[] parameterTypes;
                if (this.isSrcDataLateBound()) {
                    parameterTypes = new Class[]{Repository.class, String.class, String.class, TimeStamp.class, Map.class};
                } else {
                    parameterTypes = new Class[]{List.class, String.class, String.class, TimeStamp.class, Map.class};
                }

                Constructor constructor = mapperClass.getDeclaredConstructor(parameterTypes);
                Map parameters = new HashMap();
                parameters.put("", this.getAdapter());
                parameters.put("", entry);

                Object[] arguments;
                if (this.isSrcDataLateBound()) {
                    // A TimeStamp with no argument, unlike the last-modified time used while
                    // polling.
                    arguments = new Object[]{repository, this.getAdapter().getRCID(), this.getAdapter().getDefaultUserId(), new TimeStamp(), parameters};
                } else {
                    arguments = new Object[]{contributors, this.getAdapter().getRCID(), this.getAdapter().getDefaultUserId(), new TimeStamp(), parameters};
                }

                mapper = (PlugableMapperI) constructor.newInstance(arguments);
            } catch (NoSuchMethodException e1) {
                String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            } catch (InstantiationException e1) {
                String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            } catch (IllegalAccessException e1) {
                String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            } catch (InvocationTargetException e1) {
                String message = StringDecoder.decode("") + mapperName + FileStringDecoder.decode("");
                log.error(message);
                throw new NativeSystemWrapperException(message, e1);
            }

            try {
                if (log.isDebugEnabled()) {
                    log.debug(StringDecoder.decode(""));
                }

                mapper.map(targetSet);
                if (log.isDebugEnabled()) {
                    log.debug(FileStringDecoder.decode(""));
                }
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                throw new NativeSystemWrapperException(e1.getMessage(), e1);
            }
        } finally {
            if (this.isSrcDataLateBound()) {
                if (repository != null) {
                    Iterator datasets = repository.getDatasets().iterator();

                    while (datasets.hasNext()) {
                        Dataset dataset = (Dataset) datasets.next();
                        if (log.isDebugEnabled()) {
                            log.debug(StringDecoder.decode("") + dataset.getId() + FileStringDecoder.decode(""));
                        }

                        try {
                            repository.removeDataset(dataset);
                        } catch (RepositoryException e1) {
                            log.error(e1.getMessage(), e1);
                        }
                    }
                }
            } else if (contributors != null) {
                // Each set is removed, while the list itself is left as is.
                Iterator sets = contributors.iterator();

                while (sets.hasNext()) {
                    ObjectSet set = (ObjectSet) sets.next();
                    if (log.isDebugEnabled()) {
                        log.debug(StringDecoder.decode("") + set.getRCID() + FileStringDecoder.decode(""));
                    }

                    set.remove();
                }
            }

        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
