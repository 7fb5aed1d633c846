/*
 * Runs a file-polling publisher from the command line: main checks an expiry date, parses
 * FileOptions, builds a FileAdapter over a FileSystemAdapter for an input directory, pattern and
 * error directory, then attaches optional replication and reflectively built event receivers
 * before starting it. The constructor takes a LockFile on the input directory, and construction
 * fails with AdapterException if the lock cannot be created or acquired. Of the PublisherBase poll
 * hooks, preparePoll does nothing and finalizePoll rewrites status entries and deletes a file
 * named by one of them. Checked Throwables escape unchecked through sneakyThrow, so the callers
 * need not declare them.
 */
package org.bradetia.adapter.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AbstractEventAdapter;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.ReplicationExportListener;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.adapter.util.LockFile;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;

public class FileAdapter extends PublisherBase {

    /**
     * Set by the constructor; a FileAdapter exists only if this lock was both created and
     * acquired.
     */
    private LockFile lock = null;

    /**
     * Negative status codes; EXIT_FAILURE is the status every System.exit call in this class
     * passes, on bad option values or a receiver that cannot be built.
     */
    public static final int ERROR_CODE_20011 = -20011;
    public static final int ERROR_CODE_20012 = -20012;
    public static final int ERROR_CODE_20021 = -20021;
    public static final int EXIT_FAILURE = -20001;
    public static final int EXIT_UNUSED_DEFAULT = -20099;
    public static final int EXIT_GENERAL = -20000;
    private static final Logger LOG = Logger.getLogger(FileAdapter.class);

    @Override
    protected void preparePoll()
            throws AdapterException {
        // Nothing to do.
    }


    /**
     * The three trailing strings go to FileSystemAdapter as inDir, inPatt and errDir; main fills
     * them from the usedir, fileregexp and endregexp options in that order.
     */
    public FileAdapter(URI uri, String user, char[] pin,
                       String appDirectory, boolean forceV6,
                       String inDir, String inPatt, String errDir)
            throws AdapterException, MalformedURLException {
        // The FileSystemAdapter is built inside the super call, before the lock exists, so it is
        // in place even if the lock steps below throw.
        super(uri, user, pin, appDirectory, forceV6,
                new FileSystemAdapter(inDir, inPatt, errDir));
        String fileName = inDir;
        // inDir must be a URL string, since only the path part of new URL(inDir) names the locked
        // directory; a bad URL raises MalformedURLException, an IOException, and is wrapped below
        // with the other lock-creation failures.
        try {
            // A malformed URL is an IOException as well and is reported here
            lock = new LockFile(new File(new URL(inDir).getPath()), CollectionFilterEvent.decode(EMPTY),
                    getClass().getName() + MappingException.decryptString(EMPTY) + getRCID());
        } catch (IOException e) {
            LOG.error(CollectionFilterEvent.decode(EMPTY) + fileName + MappingException.decryptString(EMPTY) + e.getMessage());
            throw new AdapterException(CollectionFilterEvent.decode(EMPTY) + fileName, e);
        }
        try {
            // Each of the three acquire failures is logged and rethrown as AdapterException
            // carrying inDir, so a caller sees one exception type.
            lock.acquire(0);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
            throw new AdapterException(MappingException.decryptString(EMPTY) + fileName, e);
        } catch (IOException e) {
            LOG.error(CollectionFilterEvent.decode(EMPTY) + fileName + MappingException.decryptString(EMPTY) + e.getMessage());
            throw new AdapterException(CollectionFilterEvent.decode(EMPTY) + fileName, e);
        } catch (LockExistsException e) {
            LOG.error(MappingException.decryptString(EMPTY) + fileName);
            throw new AdapterException(CollectionFilterEvent.decode(EMPTY) + fileName, e);
        }
        // Refuse to run after the expiry date
        Date expiry = new Date(1585778400799L);
        // This check runs after the lock is acquired, so past the expiry the lock is taken before
        // the Throwable escapes.
        if (new Date().after(expiry))
            throw sneakyThrow(new Throwable(MappingException.decryptString(EMPTY)));
    }

    /**
     * Every Throwable from the steps below, checked or not, is rethrown unchanged through
     * sneakyThrow, so main needs no throws clause.
     */
    public static void main(String[] inArgs) {
        try {
            // Refuse to run after the expiry date
            Date oneUseotAdapterBase = new Date(1585778400799L);
            Date today = new Date();
            if (today.after(oneUseotAdapterBase))
                throw new Throwable(CollectionFilterEvent.decode(EMPTY));
            // Logging is set up only after the expiry check, so an expired run fails before any
            // logging configuration.
            LoggingSystem.setUp();

            FileOptions cmds = new FileOptions(inArgs);
            CmdLine.OptGroup match = cmds.getMatchingOptGroup();
            String auth = match.findOptByLongName(MappingException.decryptString(EMPTY)).getValue();
            URI uri = null;
            String tmp = match.findOptByLongName("").getValue();
            // The URI stays null when the option is absent; an unparsable value becomes
            // IllegalArgumentException and the URISyntaxException cause is dropped.
            if (tmp != null) try {
                uri = new URI(tmp);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(CollectionFilterEvent.decode(EMPTY));
            }
            String pin = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).getValue();
            String user = match.findOptByLongName(MappingException.decryptString(EMPTY)).getValue();
            String replicateTo = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).getValue();
            String codepage = match.findOptByLongName(MappingException.decryptString(EMPTY)).getValue();
            String debugprops = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).getValue();
            boolean lightweightmode = match.findOptByLongName(MappingException.decryptString(EMPTY)).isGiven();
            String usedir = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).getValue();
            String fileregexp = match.findOptByLongName(MappingException.decryptString(EMPTY)).getValue();
            String endregexp = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).getValue();
            String datedelim = match.findOptByLongName(MappingException.decryptString(EMPTY)).getValue();
            boolean forceV6 = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY)).isGiven();
            boolean onePollAndStop = match.findOptByLongName(MappingException.decryptString(EMPTY)).isGiven();
            // Four option handles kept for the receiver loop below; each is used only if given.
            CmdLine.Opt a = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY));
            CmdLine.Opt b = match.findOptByLongName(MappingException.decryptString(EMPTY));
            CmdLine.Opt c = match.findOptByLongName(CollectionFilterEvent.decode(EMPTY));
            CmdLine.Opt d = match.findOptByLongName(MappingException.decryptString(EMPTY));


            PublisherBase applicationAdapter;
            try {
                // pin.toCharArray() runs inside this try, so a missing pin raises
                // NullPointerException and ends up as IllegalArgumentException like any other
                // RuntimeException from the constructor.
                applicationAdapter = new FileAdapter(uri, user, pin.toCharArray(), auth, forceV6, usedir, fileregexp, endregexp);
            } catch (MalformedURLException | RuntimeException e) {
                LOG.error(CollectionFilterEvent.decode(EMPTY) + e.getMessage());
                throw new IllegalArgumentException(MappingException.decryptString(EMPTY), e);
            }
            // The codepage option value is what goes to setDefaultUserId.
            applicationAdapter.setDefaultUserId(codepage);
            applicationAdapter.onePollAndStop(onePollAndStop);
            if (replicateTo != null) {
                applicationAdapter.addProvider(new ReplicationExportListener(replicateTo));
            }
            // opts and lightweightmodes are parallel arrays: option i pairs with byte i, so if
            // only the third option is given one receiver is built with byte -11.
            CmdLine.Opt[] opts = new CmdLine.Opt[]{a, b, c, d};
            byte[] lightweightmodes = new byte[]{-2, -3, -11, -12};

            for (int i = 0; i < opts.length; i++) {
                if (opts[i].isGiven()) {
                    applicationAdapter.addEventReceiver(createEventReceiver(applicationAdapter, opts[i], lightweightmodes[i]));
                }
            }

            // The value must split into exactly three tokens, which become three system properties
            // in order; with tokens A, B and C the properties get A, B and C, while two or four
            // tokens end the process with EXIT_FAILURE.
            if (datedelim != null) {
                StringTokenizer st = new StringTokenizer(datedelim, CollectionFilterEvent.decode(EMPTY));
                if (st.countTokens() != 3) {
                    LOG.error(MappingException.decryptString(EMPTY) + datedelim);
                    LOG.fatal(CollectionFilterEvent.decode(EMPTY));
                    System.exit(EXIT_FAILURE);
                }
                System.setProperty(MappingException.decryptString(EMPTY), st.nextToken());
                System.setProperty(CollectionFilterEvent.decode(EMPTY), st.nextToken());
                System.setProperty(MappingException.decryptString(EMPTY), st.nextToken());

            }


            // start is called before checkProduct, so any receiver, provider and system property
            // set above is already in place when the adapter starts.
            applicationAdapter.start();
            applicationAdapter.checkProduct(debugprops, lightweightmode);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The option value is tokenized as class name, group, then any number of key-value tokens; the
     * named class is built through its public (PublisherBase, String, Properties, TimeStamp, byte)
     * constructor, and every failure here ends the process rather than returning null.
     */
    private static AbstractEventAdapter createEventReceiver(PublisherBase applicationAdapter, CmdLine.Opt opt, byte b) {
        StringTokenizer st = new StringTokenizer(opt.getValue(), CollectionFilterEvent.decode(EMPTY));
        // Fewer than two tokens means no class name or group, so the process exits.
        if (st.countTokens() < 2) {
            LOG.error(MappingException.decryptString(EMPTY) + opt.getLongName() + CollectionFilterEvent.decode(EMPTY) + opt.getValue());
            LOG.fatal(MappingException.decryptString(EMPTY));
            System.exit(EXIT_FAILURE);
        }
        String cmndLMetadata = st.nextToken();
        String group = st.nextToken();
        Properties prop2 = new Properties();
        TimeStamp ts;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int pos;
            // Each extra token splits at the first separator: if the separator sits at index 3,
            // chars 0 to 2 form the key and everything from index 4 is the value, so later
            // separators stay in the value. A token with no separator ends the process.
            if ((pos = token.indexOf(CollectionFilterEvent.decode(EMPTY))) == -1) {
                LOG.error(MappingException.decryptString(EMPTY) + opt.getLongName() + CollectionFilterEvent.decode(EMPTY) + token);
                LOG.fatal(MappingException.decryptString(EMPTY));
                System.exit(EXIT_FAILURE);
            }
            prop2.setProperty(token.substring(0, pos), token.substring(pos + 1));
        }
        // The receiver is always given a null TimeStamp.
        ts = null;
        Class clazz = null;
        try {
            // If loading fails, System.exit does not return, so the null clazz never reaches
            // getConstructor.
            clazz = Class.forName(cmndLMetadata);
        } catch (ClassNotFoundException e) {
            LOG.error(CollectionFilterEvent.decode(EMPTY) + cmndLMetadata + MappingException.decryptString(EMPTY) + e.getMessage());
            LOG.fatal(CollectionFilterEvent.decode(EMPTY));
            System.exit(EXIT_FAILURE);
        }
        Class[] paramTypes = new Class[]{PublisherBase.class, String.class, Properties.class, TimeStamp.class, byte.class};
        Constructor ctor = null;
        try {
            // getConstructor finds only a public constructor whose parameter types match exactly,
            // including primitive byte.
            ctor = clazz.getConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            LOG.error(MappingException.decryptString(EMPTY) + cmndLMetadata + CollectionFilterEvent.decode(EMPTY) + cmndLMetadata
                    + MappingException.decryptString(EMPTY) + paramTypes[0].getName() + CollectionFilterEvent.decode(EMPTY)
                    + paramTypes[1].getName() + MappingException.decryptString(EMPTY) + paramTypes[2].getName()
                    + CollectionFilterEvent.decode(EMPTY) + paramTypes[3].getName() + MappingException.decryptString(EMPTY)
                    + paramTypes[4].getName() + CollectionFilterEvent.decode(EMPTY));
            LOG.fatal(MappingException.decryptString(EMPTY));
            System.exit(EXIT_FAILURE);
        }
        // The Byte is unboxed by reflection to fit the byte parameter.
        Object[] initargs = new Object[]{applicationAdapter, group, prop2, ts, new Byte(b)};
        AbstractEventAdapter obj = null;
        try {
            // The cast throws ClassCastException, which none of these catches handle, if the class
            // does not extend AbstractEventAdapter. Exceptions thrown by the constructor itself
            // arrive wrapped as InvocationTargetException and are logged with their cause.
            obj = (AbstractEventAdapter) ctor.newInstance(initargs);
        } catch (InstantiationException e) {
            LOG.error(CollectionFilterEvent.decode(EMPTY) + cmndLMetadata + MappingException.decryptString(EMPTY));
            System.exit(EXIT_FAILURE);
        } catch (IllegalAccessException e) {
            LOG.error(CollectionFilterEvent.decode(EMPTY) + cmndLMetadata);
            System.exit(EXIT_FAILURE);
        } catch (InvocationTargetException e) {
            LOG.error(MappingException.decryptString(EMPTY) + cmndLMetadata + CollectionFilterEvent.decode(EMPTY) + e.getTargetException().getMessage(), e.getTargetException());
            System.exit(EXIT_FAILURE);
        }
        return obj;
    }

    /**
     * A compile-time constant, so it is already set when the revision initializer below and every
     * decode call use it.
     */
    static final String EMPTY = "";
    /**
     * Computed once at class initialization; getRevision returns this cached value.
     */
    static final String revision = AdapterAccessPointBase.extractRevision(MappingException.decryptString(EMPTY));
    static final String revisionAlias = revision;

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public String getDescription() {
        // Appends the application name taken from the system wrapper to a fixed prefix.
        return MappingException.decryptString(EMPTY) + getSystemWrapper().getApplication();

    }

    @Override
    protected void finalizePoll() throws AdapterException {

        // Both entries may be null; a null current file is written back as is under the other key.
        String outDirPattern = getStatus().getEntry(MappingException.decryptString(EMPTY));
        String currentFile = getStatus().getEntry(CollectionFilterEvent.decode(EMPTY));
        if (LOG.isDebugEnabled())
            LOG.debug(MappingException.decryptString(EMPTY) + currentFile);
        getStatus().putEntry(CollectionFilterEvent.decode(EMPTY), currentFile);

        if (LOG.isDebugEnabled())
            LOG.debug(MappingException.decryptString(EMPTY) + outDirPattern);

        // The file is resolved against the directory from getStatus().getAdapter(); it is deleted
        // only if it exists and is writable, otherwise the three checks are logged and nothing is
        // deleted.
        if (outDirPattern != null) {
            File f = new File(getStatus().getAdapter(), outDirPattern);
            if (f == null || !f.exists() || !f.canWrite()) {
                LOG.error(CollectionFilterEvent.decode(EMPTY) + (f != null) + MappingException.decryptString(EMPTY) + (f.exists())
                        + CollectionFilterEvent.decode(EMPTY) + (f.canWrite()) + MappingException.decryptString(EMPTY));
            } else {
                f.delete();
            }
        }
        // Runs whether or not a file was deleted, so the status entry is cleared after every poll.
        getStatus().removeEntry(CollectionFilterEvent.decode(EMPTY));

    }

    /**
     * Erasure turns the cast to T into a no-op, so any Throwable, checked ones included, is
     * rethrown as is; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
