/*
 * Command-line entry point that builds a publisher adapter on PublisherBase, using as its system
 * wrapper a JEBProviderWrapperImport made from a target URL and a mapper class name. main parses
 * the arguments with the nested CmdLine and creates the Publisher. It then sets the default user
 * id and the one-poll-and-stop flag, and optionally adds a communication-server Provider, event
 * receivers and progress-indicator system properties. All of this configuration happens before
 * start(), and checkProduct is called last. Event receivers are built by reflection in
 * instantiateEventReceiver. Bad option values there, and in the progress option, are logged and
 * end the process with System.exit(-1) instead of throwing.
 */
package org.bradetia.adapter.jebp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.EventReceiver;
import org.bradetia.adapter.Provider;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.util.TimeStamp;

public class Publisher
        extends PublisherBase
{
//=============================================================================

    private static final Logger log = Logger.getLogger(Publisher.class);

    /**
     * The revision text is taken from the version-control keyword string by extractRevision and
     * kept once for the class; getRevision returns it, and APPLICATIONREVISION reuses it.
     */
    static final String REVISION = AdapterAccessPointBase.
                                      extractRevision("$Revision: 101ba722637c $");
    static final String APPLICATION         = "jebp.Publisher";
    static final String APPLICATIONREVISION = Publisher.REVISION;

//-----------------------------------------------------------------------------

    protected void preparePoll() throws AdapterException
    {
    }

//-----------------------------------------------------------------------------

    protected void finalizePoll() throws AdapterException
    {
    }

//-----------------------------------------------------------------------------

    public Publisher(URI                infoDirServerURI,
                     String             infoDirServerUid,
                     char[]             infoDirServerPwd,
                     String             projName,
                     boolean            ignoreStatus,
                     String             targetURL,
                     String             mcn)
        throws AdapterException,
               MalformedURLException
    {
        // The import wrapper is built from targetURL and mcn as an argument expression, so it
        // exists before the PublisherBase constructor runs and is handed to it as the system
        // wrapper.
        super(infoDirServerURI,
              infoDirServerUid,
              infoDirServerPwd,
              projName,
              ignoreStatus,
              new JEBProviderWrapperImport(targetURL, mcn));
    }

//-----------------------------------------------------------------------------

    public String getDescription()
    {
        // The text is built from whatever application name the system wrapper reports, e.g.
        // "generic publisher for X" when it reports "X".
        return "generic publisher for " + getSystemWrapper().getApplication();
    }

//-----------------------------------------------------------------------------

    public String getRevision()
    {
        return REVISION;
    }

//=============================================================================

    public static void main(String[] args)
        throws MalformedURLException,
               URISyntaxException,
               IllegalArgumentException
    {
        // The arguments are checked against the single "options" group declared in CmdLine, and
        // every value below is read from the group that matched.
        CmdLine cmdLine = new CmdLine(args);
        CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();

        String  projectName  = clog.findOptByLongName("projectName").getValue();
        // An absent --isurl leaves the URI null. Malformed text is turned into an unchecked
        // IllegalArgumentException because the lambda passed to Optional.map cannot throw the
        // checked URISyntaxException.
        URI     isuri        = Optional.ofNullable(clog.findOptByLongName("isurl").getValue())
                                       .map(uriText -> {
                                           try {
                                               return new URI(uriText);
                                           } catch (URISyntaxException e) {
                                               throw new IllegalArgumentException("invalid URI specified");
                                           }
                                       })
                                       .orElse(null);
        String  password     = clog.findOptByLongName("password").getValue();
        String  username     = clog.findOptByLongName("username").getValue();

        String  csurl        = clog.findOptByLongName("csurl").getValue();

        String  defUserId    = clog.findOptByLongName("defUserId").getValue();

        String  shipName     = clog.findOptByLongName("shipName").getValue();
        // --createShip takes no argument, so only its presence counts, read through isGiven.
        boolean createShip   = clog.findOptByLongName("createShip").isGiven();

        String  trgurl       = clog.findOptByLongName("targeturl").getValue();
        String  mcn          = clog.findOptByLongName("mcn").getValue();

        String  progress     = clog.findOptByLongName("progress").getValue();

        boolean ignoreStatus = clog.findOptByLongName("ignoreStatus").isGiven();

        boolean onePollAndStop = clog.findOptByLongName("onePollAndStop").isGiven();

        // The two wait options are kept as Opt objects, not values, because
        // instantiateEventReceiver needs both the raw value and the long name for its error
        // messages.
        CmdLine.Opt waitBeforePoll = clog.findOptByLongName("waitBeforePoll");
        CmdLine.Opt waitAfterPoll  = clog.findOptByLongName("waitAfterPoll");

        // create Publisher object
        PublisherBase publisher = null;
        try {
            // The password is turned into the char array the constructor expects.
            // MalformedURLException and any runtime exception from construction are rethrown as
            // IllegalArgumentException with the original as cause, which matches main's throws
            // clause.
            publisher = new Publisher(isuri, username, password.toCharArray(), projectName, ignoreStatus, trgurl, mcn);
        } catch (MalformedURLException | RuntimeException ex) {
            throw new IllegalArgumentException("cannot instatiate Publisher", ex);
        }
        // set default user id
        publisher.setDefaultUserId(defUserId);

        // configure one-poll-and-stop
        publisher.onePollAndStop(onePollAndStop);

        // optionally add a CS provider
        if (csurl != null) {
            // A communication-server Provider is created and added only when --csurl was given;
            // otherwise the publisher gets no extra provider here.
            org.bradetia.adapter.Provider provider = new org.bradetia.adapter.Provider(csurl);
            publisher.addProvider(provider);
        }

        // optionally add some event receivers for receiving responses
        CmdLine.Opt[] waitOpts        = {waitBeforePoll, waitAfterPoll};
        // Conditions are paired with waitOpts by index, so waitBeforePoll gets -2 and
        // waitAfterPoll gets -3. The value reaches the receiver as the byte argument of its
        // constructor.
        byte[]        waitConditions  = {-2, -3};
        // Each given wait option yields exactly one receiver, and they are added in array order:
        // the before-poll receiver first, then the after-poll one.
        for (int i=0; i<waitOpts.length; i++)
            if (waitOpts[i].isGiven()) {
                EventReceiver er = instantiateEventReceiver(publisher, waitOpts[i], waitConditions[i]);
                publisher.addEventReceiver(er);
            }

        // optionally add a progress indicator to the Publisher
        if (progress != null) {
            // The value must split into exactly three comma-separated tokens. For example,
            // "a.B,Title,pre" gives class "a.B", title "Title" and prefix "pre", while "a.B,Title"
            // has two tokens and ends the process. StringTokenizer skips empty tokens, so
            // "a.B,,pre" also counts as two.
            StringTokenizer tok = new StringTokenizer(progress, ",");
            if (tok.countTokens() != 3) {
                log.error("invalid value for --" + "progress" + ": " + progress);
                System.exit(-1);
            }
            // These are JVM-wide system properties set before start(); the token order alone
            // decides which property gets which value.
            System.setProperty("org.bradetia.mapping.progress.class", tok.nextToken());
            System.setProperty("org.bradetia.mapping.progress.title", tok.nextToken());
            System.setProperty("org.bradetia.mapping.progress.prefix", tok.nextToken());
        }

        // start the Publisher
        publisher.start();

        // start poll for project/ship (new or existing)
        publisher.checkProduct(shipName, createShip);
    }

//=============================================================================

    static class CmdLine
            extends org.bradetia.util.system.CmdLine
    {

        /**
         * Each long name here must match exactly the string main passes to findOptByLongName.
         * Entries without a letter use the Opt constructor that takes no short option character.
         */
        private static final org.bradetia.util.system.CmdLine.Opt[] opts =
          {new org.bradetia.util.system.CmdLine.Opt(
                   "isurl",'i',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "URL",
                   "Information Server URL"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "password",'w',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "pw",
                   "Information Server password"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "username",'u',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "id",
                   "Information Server user name"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "csurl",'c',
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "URL",
                   "Communication Server URL"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "projectName",'p',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "name",
                   "Topgallant project name"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "shipName",'s',
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "name",
                   "name of the ship (product) in project context"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "createShip",
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.NO_ARG,
                   null,
                   "create the ship if it does not exist"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "ignoreStatus",
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.NO_ARG,
                   null,
                   "ignore status, re-start from scratch"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "defUserId",'d',
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "id",
                   "default user id for created entries"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "targeturl",'t',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "URL",
                   "data source URL"),
           new org.bradetia.util.system.CmdLine.Opt(
                   "mcn",'M',
                   org.bradetia.util.system.CmdLine.OptType.REQ_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "class",
                   "qualified class name of mapper"),
           new Opt(
                   "progress",
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "class,title,prefix",
                   "qualified class name, title and prefix of progress indicator"),
           new Opt(
                   "onePollAndStop",'1',
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.NO_ARG,
                   null,
                   "stop after one poll"),
           new Opt(
                   "waitBeforePoll",
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "class,ecname(,rc)*",
                   "qualified class name and configuration of event receiver to wait for before poll "),
           new Opt(
                   "waitAfterPoll",
                   org.bradetia.util.system.CmdLine.OptType.OPT_OPT,
                   org.bradetia.util.system.CmdLine.ArgType.REQ_ARG,
                   "class,ecname(,rc)*",
                   "qualified class name and configuration of event receiver to wait for after poll")
          };

        /**
         * All options sit in one group named "options", so this is the only group
         * getMatchingOptGroup can match.
         */
        private static final org.bradetia.util.system.CmdLine.OptGroup[] groups =
          {new org.bradetia.util.system.CmdLine.OptGroup("options", opts)};

        CmdLine(String[] argv) {
            // The first argument is the command name built from the class name, "java
            // org.bradetia.adapter.jebp.Publisher".
            super("java " + Publisher.class.getName(),
                  argv,
                  groups,
                  "BLABLA",
                  "BLABLA");
        }

    }


    /**
     * Parses a value of the form "class,ecname(,key=value)*", loads the class by name and calls
     * its public (PublisherBase, String, Properties, TimeStamp, byte) constructor. Every failure
     * is logged and ends the JVM, so a caller never sees an exception from here.
     */
    private static EventReceiver instantiateEventReceiver(PublisherBase publisher,
                                                          CmdLine.Opt   opt,
                                                          byte          waitCondition)
    {
        StringTokenizer tok = new StringTokenizer(opt.getValue(), ",");
        // At least the class name and the event class name are needed; a value such as "com.x.R"
        // alone ends the process.
        if (tok.countTokens() < 2) {
            log.error("invalid value for --" + opt.getLongName() + ": " + opt.getValue());
            System.exit(-1);
        }

        // extract the EventReceiver class name and the event class of this EventReceiver
        String erClassName = tok.nextToken();
        // The second token is passed unchanged as the constructor's String argument.
        String ecName      = tok.nextToken();

        // extract the response conditions of this EventReceiver
        Properties rc = new Properties();
        // Each further token is split at its first '=': "status=OK" gives key "status" and value
        // "OK", and "a=b=c" gives key "a" and value "b=c". A token with no '=' ends the process. A
        // repeated key keeps its last value, because setProperty replaces.
        while (tok.hasMoreTokens()) {
            String resCond = tok.nextToken();
            int pos = resCond.indexOf("=");
            if (pos == -1) {
                log.error("invalid response condition in --" + opt.getLongName() + ": " + resCond);
                System.exit(-1);
            }
            rc.setProperty(resCond.substring(0, pos), resCond.substring(pos+1));
        }

        // load EventReceiver class
        Class erClass = null;
        try {
            // Class.forName resolves the name with this class's own class loader, so the receiver
            // class must be visible to it.
            erClass = Class.forName(erClassName);
        } catch (ClassNotFoundException cnfe) {
            log.error("when trying to load event receiver class " + erClassName + ": " +
                      cnfe.getMessage());
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(-1);
        }

        // extract Constructor
        Class[] parTypes = {PublisherBase.class, String.class, Properties.class, TimeStamp.class, Byte.TYPE};
        Constructor erCtor = null;
        try {
            // getConstructor matches only public constructors with exactly these types. The last
            // one is primitive byte (Byte.TYPE), so a constructor declared with a Byte parameter
            // is not found.
            erCtor = erClass.getConstructor(parTypes);
        } catch (NoSuchMethodException nsme) {
            log.error("event receiver class " + erClassName +
                      " has no constructor " +
                      erClassName +
                      "(" + parTypes[0].getName() +
                      ", " + parTypes[1].getName() +
                      ", " + parTypes[2].getName() +
                      ", " + parTypes[3].getName() +
                      ", " + parTypes[4].getName() +
                      ")");
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(-1);
        }

        // The TimeStamp argument is passed as null. The condition is boxed because newInstance
        // takes objects and unboxes it for the primitive byte parameter.
        Object[] pars = new Object [] {publisher, ecName, rc, null, new Byte(waitCondition)};
        EventReceiver er = null;
        try {
            // InvocationTargetException wraps whatever the receiver constructor itself threw; its
            // message and stack trace are logged below.
            er = (EventReceiver)erCtor.newInstance(pars);
        } catch (InstantiationException ie) {
            log.error("event receiver class " + erClassName + " is abstract and cannot be instantiated");
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(-1);
        } catch (IllegalAccessException iae) {
            log.error("cannot access constructor of event receiver class " + erClassName);
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(-1);
        } catch (InvocationTargetException ite) {
            log.error("exception thrown from constructor of event receiver " + erClassName + ": " +
                      ite.getTargetException().getMessage(), ite.getTargetException());
            log.fatal("***** EXECUTING System.exit() *****");
            System.exit(-1);
        }

        // If the constructor threw, the failure is logged and the process exits, as with every
        // other failure above.
        return er;

    }
//=============================================================================

}
