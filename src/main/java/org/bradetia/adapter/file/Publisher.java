/*
 * Parses the command line, builds a publisher that imports files from a repository directory
 * through a FileWrapperImport, and runs it against an information server. The constructor passes
 * the repository URL and the sorter and mapper class names to the base class, then sets a lock
 * file in the repository directory; a lock that already exists makes construction fail with
 * AdapterException. main creates the publisher from the parsed options and adds an optional
 * provider and any event receivers built by reflection. It also stores the progress settings as
 * system properties, and only then calls start and checkProduct. After each poll, finalizePoll
 * makes the new file-monitor status file name current and deletes the old file.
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
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.EventReceiver;
import org.bradetia.adapter.Provider;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.util.DirectoryLock;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine.Opt;
import org.bradetia.util.system.CmdLine.OptGroup;

public class Publisher extends PublisherBase {

    /**
     * One static logger serves the instances, main and the reflection helper, so startup parsing
     * errors and polling messages go to the same category.
     */
    private static final Logger log = Logger.getLogger(Publisher.class);

    /**
     * Computed once at class load from the version-control keyword string; getRevision and
     * APPLICATIONREVISION both return this same value.
     */
    static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");
    static final String APPLICATION = "file.Publisher";
    static final String APPLICATIONREVISION = REVISION;
    
    // System exit codes

    public static final int EXIT_BASE = -20000; 
    /**
     * Codes count down from EXIT_BASE, so EXIT_INVOPTARG is -20000 - 1 = -20001 and EXIT_FATAL is
     * -20099. On POSIX systems the parent process sees only the low 8 bits of the exit status, so
     * -20001 shows up as 223.
     */
    public static final int EXIT_INVOPTARG = EXIT_BASE - 1; 
    public static final int EXIT_REPLOCKED = EXIT_BASE - 11; 
    public static final int EXIT_REPLOCK = EXIT_BASE - 12; 
    public static final int EXIT_NOPRODUCT = EXIT_BASE - 21; 
    public static final int EXIT_FATAL = EXIT_BASE - 99; 

    /**
     * Set in the constructor and then kept referenced for the life of the publisher.
     */
    private DirectoryLock mainRepLock = null;
    
    public Publisher(URI infoDirServerURI,
                     String infoDirServerUid,
                     char[] infoDirServerPwd,
                     String projName,
                     boolean ignoreStatus, // ignore status, replay from scratch
                     String repDirURL,
                     String fscn,
                     String mcn
                     ) throws AdapterException, MalformedURLException {
        // The import wrapper is built as the super argument, before any lock code runs, so a
        // failure there leaves the lock file untouched.
        super(infoDirServerURI, infoDirServerUid, infoDirServerPwd, projName, ignoreStatus, 
              new FileWrapperImport(repDirURL, fscn, mcn));
        try {
            // Only the path part of the URL names the locked directory, so "file:/data/rep" gives
            // /data/rep. A malformed URL throws MalformedURLException here, and it leaves the
            // constructor as declared. The third argument is built from this class name and
            // getRCID().
            mainRepLock = new DirectoryLock(
                    new File(new URL(repDirURL).getPath()), ".lock",
                    getClass().getName() + " " + getRCID());
        } catch (IOException ioe) {
            log.error("cannot lock " + repDirURL + ": " + ioe.getMessage());
            throw new AdapterException("cannot lock " + repDirURL, ioe);
        }
        try {
            // Interruption, an I/O error and an existing lock are each logged and rethrown as
            // AdapterException with the original as cause. Callers can tell them apart only by the
            // cause type or by the "lock exists" versus "cannot lock" message.
            mainRepLock.set(0);
        } catch (InterruptedException ie) {
            log.error(ie.getMessage());
            throw new AdapterException("cannot lock " + repDirURL, ie);
        } catch (IOException ioe) {
            log.error("failed to create lock file for " + repDirURL + ": " + ioe.getMessage());
            throw new AdapterException("cannot lock " + repDirURL, ioe);
        } catch (LockExistsException lee) {
            log.error("lock exists for " + repDirURL);
            throw new AdapterException("lock exists for " + repDirURL, lee);
        }
    }

    @Override
    public String getDescription() {
        // Text built from the application name reported by the base class's system wrapper.
        return "generic file publisher for " + getSystemWrapper().getApplication();
    }
    
    @Override
    public String getRevision() {
        return REVISION;
    }

    // Abstract methods from org.bradetia.adapter.PublisherBase:

    // cleanup before start of polling (no-op here)
    @Override
    protected void preparePoll() throws AdapterException {
    }

    // finalize after actual polling (remove old status mon file)
    @Override
    protected void finalizePoll() throws AdapterException {
        // the status monitoring file name is stored in the status
        String fmStatFileName = getStatus().getProperty("fmStatFileName");
        // see what the current status mon file name is, and that this can later be stored in the status
        String newFmStatFileName = getStatus().getProperty("fmStatFileName.new");
        // The debug guards skip building the message strings when debug logging is off.
        if (log.isDebugEnabled())
            log.debug("new file mon status file: " + newFmStatFileName);
        // The old name was read before this overwrite, and the overwrite happens before the
        // delete, so the status points at the new file even when deleting the old one fails.
        getStatus().setProperty("fmStatFileName", newFmStatFileName);
        if (log.isDebugEnabled())
            log.debug("deleting old status mon file: " + fmStatFileName);
        // When the status holds no old name, no deletion is tried, but the temporary ".new" entry
        // is still removed below.
        if (fmStatFileName != null) {
            // The stored name is resolved against the status application directory, not the
            // working directory.
            File fmStatFile = new File(getStatus().getAppDir(), fmStatFileName);
            if (fmStatFile != null && fmStatFile.exists() && fmStatFile.canWrite()) {
                fmStatFile.delete();
            } else {
                // Reached when the old file is missing or not writable. The message queries exists
                // and canWrite again, so it shows the disk state at logging time.
                log.error("cannot delete old file monitor status file (exists in status: " +
                        (fmStatFile != null) + ", exists on disk: " + fmStatFile.exists() +
                        ", can write: " + fmStatFile.canWrite() + ")");
            }
        }
        // remove the temporary property from the loaded status
        getStatus().removeProperty("fmStatFileName.new");
    }

    // MAIN
    
    public static void main(String args[]) {
        // Logging is set up first so that option errors logged during parsing are actually
        // emitted.
        LoggingSystem.setUp();
        // Options are read by long name, so each name used below must match an Opt declared in
        // CmdLine.opts.
        CmdLine cmdLine = new CmdLine(args);
        OptGroup clog = cmdLine.getMatchingOptGroup();
        // get arguments
        String projectName = clog.findOptByLongName("projectName").getValue();
        // If --isurl is absent the URI is null; text that is not a valid URI throws
        // IllegalArgumentException out of main before anything else is created.
        URI isuri = Optional.ofNullable(clog
                                        .findOptByLongName("isurl")
                                        .getValue())
                .map(text -> {
                    try {
                        return new URI(text);
                    } catch (URISyntaxException e) {
                        throw new IllegalArgumentException("invalid URI specified");
                    }
                })
                .orElse(null);
        // The password string is converted to a char array only when passed to the constructor.
        String password = clog.findOptByLongName("password").getValue();
        String username = clog.findOptByLongName("username").getValue();
        String csurl = clog.findOptByLongName("csurl").getValue();
        String defUserId = clog.findOptByLongName("defUserId").getValue();
        String shipName = clog.findOptByLongName("shipName").getValue();
        // NO_ARG flags such as createShip are read with isGiven, not getValue.
        boolean createShip = clog.findOptByLongName("createShip").isGiven();
        String repurl = clog.findOptByLongName("repurl").getValue();
        // file sorter class name
        String fscn = clog.findOptByLongName("fscn").getValue();
        // mapper class name
        String mcn = clog.findOptByLongName("mcn").getValue();

        // progress indicator specification or null, no default
        String progress = clog.findOptByLongName("progress").getValue();
        
        // other flags
        boolean ignoreStatus = clog.findOptByLongName("ignoreStatus").isGiven();
        // The same presence test applies to onePollAndStop and ignoreStatus.
        boolean onePollAndStop = clog.findOptByLongName("onePollAndStop").isGiven();

        // getting event receiver flags
        Opt waitBeforePoll = clog.findOptByLongName("waitBeforePoll");
        Opt waitAfterPoll = clog.findOptByLongName("waitAfterPoll");
        Opt waitBeforeFile = clog.findOptByLongName("waitBeforeFile");
        Opt waitAfterFile = clog.findOptByLongName("waitAfterFile");

        // instantiate and configure adapter
        PublisherBase publisher;
        try {
            // A malformed repository URL or any runtime exception from construction is logged and
            // rethrown as IllegalArgumentException with the cause kept, which ends main.
            publisher = new Publisher(isuri, username, password.toCharArray(), projectName, ignoreStatus, repurl, fscn, mcn);
        } catch (MalformedURLException | RuntimeException ex) {
            log.error("when instantiating publisher: " + ex.getMessage());
            throw new IllegalArgumentException("cannot create Publisher ", ex);
        }
        // These settings are applied before start() is called.
        publisher.setDefaultUserId(defUserId);
        publisher.onePollAndStop(onePollAndStop);
        // A provider is added only when --csurl is given; otherwise the publisher has none from
        // here.
        if (csurl != null) {
            Provider provider = new Provider(csurl);
            publisher.addProvider(provider);
        }

        // instantiate and configure all given event receivers
        Opt[] waitOpts = {waitBeforePoll, waitAfterPoll, waitBeforeFile, waitAfterFile};
        // wait conditions: before poll, after poll, before file, after file
        byte[] waitConditions = {-2, -3, -11, -12};
        // waitOpts and waitConditions are parallel arrays, so index i pairs an option with its
        // byte code; --waitBeforeFile at index 2 gets -11. Reordering one array without the other
        // mismatches them. Only options that were given produce receivers, from zero to four.
        for (int i = 0; i < waitOpts.length; i++) { // for each wait option
            if (waitOpts[i].isGiven()) {
                EventReceiver er = instantiateEventReceiver(publisher, waitOpts[i], waitConditions[i]);
                publisher.addEventReceiver(er);
            }
        }
        
        // system property based settings
        if (progress != null) {
            // The value splits into class, title and prefix in that order, e.g.
            // "com.x.Bar,Import,>". StringTokenizer drops empty tokens, so "a,,b" counts 2 and
            // exits with EXIT_INVOPTARG.
            StringTokenizer tok = new StringTokenizer(progress, ",");
            if (tok.countTokens() != 3) {
                log.error("invalid value for --progress: " + progress);
                log.fatal("***** EXECUTING System.exit() *****");
                System.exit(EXIT_INVOPTARG);
            }
            // These properties are set before start() runs, in token order.
            System.setProperty("org.bradetia.mapping.progress.class", tok.nextToken());
            System.setProperty("org.bradetia.mapping.progress.title", tok.nextToken());
            System.setProperty("org.bradetia.mapping.progress.prefix", tok.nextToken());
        }

        // finished setting up, let's rumble
        publisher.start();
                
        // check whether the product does exist in the project
        publisher.checkProduct(shipName, createShip);
        // if failed, that is not considered an error for a publisher
    }

    /**
     * Builds one receiver from a "class,ecname(,rc)*" value. For example,
     * "com.x.Rcv,ec1,state=done,n=2" gives class com.x.Rcv, name ec1 and properties state=done and
     * n=2. Every caught failure calls System.exit, so a normal return always carries a constructed
     * receiver.
     */
    private static EventReceiver instantiateEventReceiver(PublisherBase publisher, Opt opt, byte waitCondition) {
        StringTokenizer tok = new StringTokenizer(opt.getValue(), ",");
        // System.exit does not return, so with fewer than two tokens the nextToken calls below are
        // never reached.
        if (tok.countTokens() < 2) {
            log.error("invalid value for --" + opt.getLongName() + ": " + opt.getValue());
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(EXIT_INVOPTARG);
        }
        String erClassName = tok.nextToken();
        String ecName = tok.nextToken();
        Properties rc = new Properties();
        while (tok.hasMoreTokens()) {
            String resCond = tok.nextToken();
            // Splits at the first '=': "a=b=c" gives key a and value "b=c", "a=" gives an empty
            // value, and a repeated key keeps its last value.
            int pos = resCond.indexOf("=");
            if (pos == -1) {
                log.error("invalid response condition in --" + opt.getLongName() + ": " + resCond);
                log.fatal("***** EXECUTING System.exit() *****");
                System.exit(EXIT_INVOPTARG);
            }
            rc.setProperty(resCond.substring(0,pos), resCond.substring(pos+1));
        }
        Class erClass = null;
        try {
            // Class.forName(String) loads through this class's loader, so the receiver class must
            // be on its classpath.
            erClass = Class.forName(erClassName);
        } catch (ClassNotFoundException cnfe) {
            log.error("when trying to load event receiver class " + erClassName + ": " + cnfe.getMessage());
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(EXIT_INVOPTARG);
        }
        // getConstructor finds only a public constructor with exactly these parameter types in
        // this order; byte.class is the primitive type.
        Class[] parTypes = {PublisherBase.class, String.class, Properties.class, TimeStamp.class, byte.class};
        Constructor erCtor = null;
        try { 
            erCtor = erClass.getConstructor(parTypes);
        } catch (NoSuchMethodException nsme) {
            log.error("event receiver class " + erClassName + " has no constructor " + erClassName + "(" + parTypes[0].getName() +
                    ", " + parTypes[1].getName() + ", " + parTypes[2].getName()+ ", " + parTypes[3].getName() + ", " + parTypes[4].getName() + ")");
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(EXIT_INVOPTARG);
        }
        // The TimeStamp argument is always null. Reflection unwraps the Byte to the primitive byte
        // parameter.
        Object[] pars = {publisher, ecName, rc, null, new Byte(waitCondition)};
        EventReceiver er = null;
        try {
            // The new object is cast to EventReceiver; a class of another type raises
            // ClassCastException, which none of these catch clauses handle.
            er = (EventReceiver) erCtor.newInstance(pars);
        } catch (InstantiationException ie) {
            log.error("event receiver class " + erClassName + " is abstract and cannot be instantiated");
            System.exit(EXIT_INVOPTARG);
        } catch (IllegalAccessException iae) {
            log.error("cannot access constructor of event receiver class " + erClassName);
            System.exit(EXIT_INVOPTARG);
        } catch (InvocationTargetException ite) {
            // Logs the exception thrown inside the constructor, with its stack trace, rather than
            // the reflection wrapper.
            log.error("exception thrown from constructor of event receiver " + erClassName + ": " + ite.getTargetException().getMessage(),
                    ite.getTargetException());
            System.exit(EXIT_INVOPTARG);
        }
        return er;
    }

    // CmdLine
    
    static class CmdLine extends org.bradetia.util.system.CmdLine {
        /**
         * Short letters are case-sensitive, so 'S' (fscn) and 's' (shipName) are different
         * options. Options marked REQ_OPT are isurl, password, username, projectName, repurl and
         * mcn. Each long name must equal the string main passes to findOptByLongName.
         */
        private final static Opt opts[] = {
            // core Information System access 
            new Opt("isurl", 'i', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "URL", 
                    "Information Server URL"),
            new Opt("password", 'w', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "pw", 
                    "Information Server password"),
            new Opt("username", 'u', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "id", 
                    "Information Server user name"),
            new Opt("csurl", 'c', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "URL", 
                    "Communication Server URL"),
            // project setup 
            new Opt("projectName", 'p', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "name", 
                    "Topgallant project name"),
            new Opt("shipName", 's', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "name", 
                    "name of the ship (product) in project context"),
            new Opt("createShip", OptType.OPT_OPT, ArgType.NO_ARG,
                    null,
                    "create the ship if it does not exist"),
            new Opt("ignoreStatus", OptType.OPT_OPT, ArgType.NO_ARG,
                    null,
                    "ignore status, re-start from scratch"),
            new Opt("defUserId", 'd', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "id", 
                    "default user id for created entries"),
            // operation 
            new Opt("repurl", 'r', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "URL", 
                    "file repository URL"),
            new Opt("fscn", 'S', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class", 
                    "qualified class name of file sorter"),
            new Opt("mcn", 'M', OptType.REQ_OPT, ArgType.REQ_ARG,
                    "class", 
                    "qualified class name of mapper"),
            // progress indicator
            new Opt("progress", OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class,title,prefix",
                    "qualified class name, title and prefix of progress indicator"),
            // event control
            new Opt("onePollAndStop", '1', OptType.OPT_OPT, ArgType.NO_ARG,
                    null,
                    "stop after one poll"),
            new Opt("waitBeforePoll", OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class,ecname(,rc)*",
                    "qualified class name and configuration of event receiver to wait for before poll "),
            new Opt("waitAfterPoll", OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class,ecname(,rc)*",
                    "qualified class name and configuration of event receiver to wait for after poll"),
            new Opt("waitBeforeFile", OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class,ecname(,rc)*",
                    "qualified class name and configuration of event receiver to wait for before processing a file"),
            new Opt("waitAfterFile", OptType.OPT_OPT, ArgType.REQ_ARG,
                    "class,ecname(,rc)*",
                    "qualified class name and configuration of event receiver to wait for after processing a file")
        };
        /**
         * One group named "options" holds every Opt; main reads all values through
         * getMatchingOptGroup.
         */
        private final static OptGroup groups[] = { new OptGroup("options", opts), };
        
        /**
         * Hands the raw arguments and the groups to the base parser, together with the description
         * text and the "system properties:" heading.
         */
        CmdLine(String[] argv) {
            // The usage line shows "java org.bradetia.adapter.file.Publisher".
            super("java " + Publisher.class.getName(), argv, groups, "Generic file publisher", "system properties:");
        }
    }

}
