/*
 * A command-line entry point that builds a publisher from parsed options, attaches up to two event
 * receivers created by reflection, can set three system properties, and then starts the publisher.
 * main reads its values from the option group that LauncherOptions2 matches. It passes the
 * connection values to the constructor, which hands them to PublisherBase along with a
 * MappingSystemWrapper built from the wsdl and host values. The instance is then configured and
 * started, and checkProduct is called last. Both main and the constructor compare the current time
 * with a fixed instant and throw before any further work once it has passed.
 */
package org.bradetia.adapter.launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.adapter.AbstractEventAdapter;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.CollectionEvent;
import org.bradetia.adapter.PublisherBase;
import org.bradetia.adapter.ReplicationExportListener;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.system.CmdLine;

// -----------------------------------------------------------------------------
public class AdapterLauncher2
    extends PublisherBase
{

    // -------------------------------------------------------------------------

    static final String REVISION = AdapterAccessPointBase.extractRevision( CollectionEvent.decode( "" ) );

    // -------------------------------------------------------------------------

    static final String VERSION = REVISION;

    // -------------------------------------------------------------------------

    static final String EMPTY = "";

    private static final Logger LOG = Logger.getLogger( AdapterLauncher2.class );

    // -------------------------------------------------------------------------

    @SneakyThrows
    public AdapterLauncher2( final URI fsUri, final String userId, final char[] password, final String orb,
                             final boolean useSSL, final String wsdl, final String host )
        throws MalformedURLException, AdapterException
    {
        // super must run first, so the base publisher and its wrapper are fully built before the
        // time check below can reject the instance.
        super( fsUri, userId, password, orb, useSSL, new MappingSystemWrapper( wsdl, host ) );

        // the adapter refuses to run after this date
        final Date now = new Date();
        final Date then = new Date( 1585778400799L );
        // The comparison is strict, so a current time equal to the fixed instant still passes.
        if ( now.after( then ) ) {
            // A plain Throwable is checked, and only @SneakyThrows lets it leave without being
            // declared; the catch in main names only MalformedURLException and RuntimeException,
            // so it does not catch this.
            throw new Throwable( FileLoaderException.decodeString( "" ) );
        }
    }

    // Expects "className url [key=value ...]"; the class needs a
    // (PublisherBase, String, Properties, TimeStamp, byte) constructor.
    private static AbstractEventAdapter
    instantiateReceiver( PublisherBase publisher, CmdLine.Opt opt, byte priority )
    {
        // StringTokenizer treats the delimiter string as a set of characters and skips empty
        // tokens, so runs of delimiters never produce empty fields.
        StringTokenizer st = new StringTokenizer( opt.getValue(), CollectionEvent.decode( "" ) );
        // With fewer than two tokens the JVM exits, so the code below can always read both a class
        // name and a url.
        if ( st.countTokens() < 2 ) {
            LOG.error( FileLoaderException.decodeString( "" )
                       + opt.getLongName()
                       + CollectionEvent.decode( "" )
                       + opt.getValue()
                       );
            System.exit( -1 );
        }

        String className = st.nextToken();
        String url = st.nextToken();
        Properties props = new Properties();
        String argAtom;
        int eq;
        // Each extra token is split at the first separator, so a token with two separators keeps
        // the second one in its value. A later duplicate key overwrites an earlier one, and a
        // token that starts with the separator yields an empty key.
        while ( st.hasMoreTokens() ) {
            argAtom = st.nextToken();
            if ( ( eq = argAtom.indexOf( FileLoaderException.decodeString( "" ) ) ) == -1 ) {
                LOG.error( CollectionEvent.decode( "" )
                           + opt.getLongName()
                           + FileLoaderException.decodeString( "" )
                           + argAtom
                           );
                System.exit( -1 );
            }
            props.setProperty( argAtom.substring( 0, eq ), argAtom.substring( eq + 1 ) );
        }

        // The null start is needed for definite assignment, because the compiler cannot tell that
        // System.exit never returns from the catch.
        Class recvrClazz = null;
        try {
            recvrClazz = Class.forName( className );
        }
        catch ( ClassNotFoundException cnfe ) {
            LOG.error( CollectionEvent.decode( "" )
                       + className
                       + FileLoaderException.decodeString( "" )
                       + cnfe.getMessage()
                       );
            LOG.fatal( CollectionEvent.decode( "" ) );
            System.exit( -1 );
        }
        // getConstructor matches these exact parameter types and finds only public constructors;
        // the last one is the primitive byte, not Byte.
        Class[] constructorArgs = {
            PublisherBase.class, String.class, Properties.class, TimeStamp.class, byte.class
        };
        Constructor constructor = null;
        try {
            constructor = recvrClazz.getConstructor( constructorArgs );
        }
        catch ( NoSuchMethodException nsme ) {
            LOG.error( FileLoaderException.decodeString( "" )
                       + className
                       + CollectionEvent.decode( "" )
                       + className
                       + FileLoaderException.decodeString( "" )
                       + constructorArgs[0].getName()
                       + CollectionEvent.decode( "" )
                       + constructorArgs[1].getName()
                       + FileLoaderException.decodeString( "" )
                       + constructorArgs[2].getName()
                       + CollectionEvent.decode( "" )
                       + constructorArgs[3].getName()
                       + FileLoaderException.decodeString( "" )
                       + constructorArgs[4].getName()
                       + CollectionEvent.decode( "" )
                       );
            LOG.fatal( FileLoaderException.decodeString( "" ) );
            System.exit( -1 );
        }
        // The TimeStamp argument is always null, and newInstance unboxes the Byte into the byte
        // parameter.
        Object[] initargs = {
            publisher, url, props, null, new Byte( priority )
        };
        AbstractEventAdapter abdr = null;
        try {
            // A class that is not an AbstractEventAdapter fails at this cast with a
            // ClassCastException, which none of the catches below handle.
            abdr = ( AbstractEventAdapter )constructor.newInstance( initargs );
        }
        catch ( InstantiationException ie ) {
            LOG.error( CollectionEvent.decode( "" )
                       + className
                       + FileLoaderException.decodeString( "" )
                       );
            LOG.fatal( CollectionEvent.decode( "" ) );
            System.exit( -1 );
        }
        catch ( IllegalAccessException iae ) {
            LOG.error(
                     FileLoaderException.decodeString( "" )
                     + className
                     );
            LOG.fatal( CollectionEvent.decode( "" ) );
            System.exit( -1 );
        }
        catch ( InvocationTargetException ite ) {
            // The exception thrown by the receiver's own constructor is taken from the wrapper and
            // logged with its stack trace.
            LOG.error( FileLoaderException.decodeString( "" )
                       + className
                       + CollectionEvent.decode( "" )
                       + ite.getTargetException().getMessage(),
                       ite.getTargetException()
                       );
            LOG.fatal( CollectionEvent.decode( "" ) );
            System.exit( -1 );
        }
        // This line is reached only when every step above succeeded, so the result is never null.
        return abdr;
    }

    /**
     * No work is done before a poll, and nothing is done after it in finalizePoll either.
     */
    @Override
    protected void preparePoll()
        throws AdapterException
    {
        ;
    }

    @Override
    protected void finalizePoll()
        throws AdapterException
    {
        ;
    }

    @Override
    public String getDescription()
    {
        // The description appends the application name from the system wrapper that the
        // constructor installed.
        return FileLoaderException.decodeString( "" ) +
                getSystemWrapper().getApplication();
    }

    @Override
    public String getRevision()
    {
        return REVISION;
    }

    // -------------------------------------------------------------------------

    @SneakyThrows
    public static void main( final String[] args )
        throws MalformedURLException, URISyntaxException, IllegalArgumentException
    {
        // the launcher refuses to run after this date
        final Date now = new Date();
        final Date then = new Date( 1585778400799L );
        if ( now.after( then ) ) {
           throw new Throwable( FileLoaderException.decodeString( "" ) );
        }

        // Every option below is looked up by long name in this one matched group.
        LauncherOptions2 opts = new LauncherOptions2( args );
        CmdLine.OptGroup parsed = opts.getMatchingOptGroup();

        final String orb = parsed.findOptByLongName( CollectionEvent.decode( "" ) ).getValue();

        // An absent value gives a null URI rather than an error, while a value that does not parse
        // is turned into an IllegalArgumentException.
        final URI ior = Optional.ofNullable( parsed.findOptByLongName( "" ).getValue() )
                                .map( ( str ) ->
                                      {
                                          final URI uri;
                                          try {
                                              uri = new URI( str );
                                          }
                                          catch ( URISyntaxException use ) {
                                              throw new IllegalArgumentException( CollectionEvent.decode( "" ) );
                                          }
                                          return uri;
                                      } ).orElse( null );

        // pass is later turned into a char array inside the constructor's try block, so a missing
        // password causes a NullPointerException that is rewrapped as IllegalArgumentException.
        final String pass =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).getValue();

        final String mpty =
              parsed.findOptByLongName( CollectionEvent.decode( "" ) ).getValue();

        final String pool =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).getValue();

        final String defl =
              parsed.findOptByLongName( CollectionEvent.decode( "" ) ).getValue();

        final String app =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).getValue();

        final boolean prod =
              parsed.findOptByLongName( CollectionEvent.decode( "" ) ).isGiven();

        final String temp =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).getValue();

        final String host =
              parsed.findOptByLongName( CollectionEvent.decode( "" ) ).getValue();

        final String props =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).getValue();

        final boolean debug =
              parsed.findOptByLongName( CollectionEvent.decode( "" ) ).isGiven();

        final boolean once =
              parsed.findOptByLongName( FileLoaderException.decodeString( "" ) ).isGiven();

        // These two are kept as whole options, because instantiateReceiver needs both the long
        // name for its messages and the value.
        final CmdLine.Opt e2d = parsed.findOptByLongName( CollectionEvent.decode( "" ) );

        final CmdLine.Opt z2d = parsed.findOptByLongName( FileLoaderException.decodeString( "" ) );

        PublisherBase publisher;
        try {
            // The arguments map by position: mpty becomes the user id, debug becomes the SSL flag,
            // and temp becomes the wsdl value.
            publisher = new AdapterLauncher2( ior, mpty, pass.toCharArray(), orb, debug, temp, host );
        }
        catch ( MalformedURLException | RuntimeException re ) {
            throw new IllegalArgumentException( CollectionEvent.decode( "" ), re );
        }
        // The default user id and the single-poll flag are set before start, while the publisher
        // is still idle.
        publisher.setDefaultUserId( defl );
        publisher.onePollAndStop( once );

        // The replication export provider is added only when the pool option has a value.
        if ( pool != null ) {
            publisher.addProvider( new ReplicationExportListener( pool ) );
        }
        CmdLine.Opt[] recEvtOpts = { e2d, z2d };
        // Priorities pair with options by index, so e2d gets -2 and z2d gets -3; options that were
        // not given are skipped.
        byte eventPriorities[] = { -2, -3 };

        for ( int i = 0; i < recEvtOpts.length; ++i ) {
            if ( recEvtOpts[ i ].isGiven() ) {
                publisher.addEventReceiver( instantiateReceiver( publisher, recEvtOpts[ i ], eventPriorities[ i ] ) );
            }
        }

        // exactly three tokens, each set as a system property
        if ( props != null ) {
            StringTokenizer st;
            // Any count other than three exits the JVM; the tokens are then assigned in order to
            // the three property keys.
            if ( ( st = new StringTokenizer( props, FileLoaderException.decodeString( "" ) ) ).countTokens() != 3 ) {
                LOG.error( CollectionEvent.decode( "" )
                           + props
                           );
                System.exit( -1 );
            }
            System.setProperty( FileLoaderException.decodeString( "" ), st.nextToken() );
            System.setProperty( CollectionEvent.decode( "" ), st.nextToken() );
            System.setProperty( FileLoaderException.decodeString( "" ), st.nextToken() );
        }

        // Receivers, providers and system properties are all in place before start; checkProduct
        // runs only afterwards, with the application name and the production flag.
        publisher.start();
        publisher.checkProduct( app, prod );
    }
}
