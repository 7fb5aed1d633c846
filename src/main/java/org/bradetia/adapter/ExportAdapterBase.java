package org.bradetia.adapter;

import java.net.URI;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;

/** ExportAdapterBase is the superclass of adapters that are controlling processing of OUT-going information objects
   (e.g. persist them in a native system).
   New or modified information objects are handed over via putIOEs and processed by the configured retriever.
 */

public abstract class ExportAdapterBase extends Adapter
{
    private static final Logger log = Logger.getLogger(ExportAdapterBase.class);
    /**
     * These are the mode labels returned by getRetrieveMode(); start() compares the result with
     * INVALID using equals().
     */
    static final String SYNCHRONOUS = "synchronous retrieve mode";
    static final String ASYNCHRONOUS = "asynchronous retrieve mode";
    static final String COMBINED = "combined retrieve mode";
    static final String INVALID = "invalid retrieve mode";


    /**
     * Set only at the end of a successful start() and cleared only at the end of a successful
     * stop(); setReceiver, setRetriever and putIOEs all check it.
     */
    private boolean started = false;
    // information directory access point to store information objects at
    private InformationDirectory infoDir = null;
    // project inside the information directory that information has to be stored to
    private Project proj = null;
    // native system wrapper that connects the native system to the adapter
    private NativeSystemWrapperExport sysWrp = null;
    // retriever to retrieve required information
    private RetrieverBase retriever = null;
    // receiver which listens at the right places for new or modified information
    private Receiver receiver = null;

    /**
    * initializing constructor without information directory and project<br>
    * @precondition sysWrp != null
    * @modifies adapter
    */
    private ExportAdapterBase(boolean ignoreStatus,NativeSystemWrapperExport sysWrp)
    {
	// check native system wrapper
	if(sysWrp == null)
	{
	    log.error("no native system wrapper supplied, giving up ...");
	    throw new AdapterException("cannot initialize: no native system wrapper supplied");
	}
	log.info("configuring export adapter to use native system wrapper " + sysWrp.getName() + " ...");
	this.sysWrp = sysWrp;
        if(log.isDebugEnabled())
	{
	    log.debug("native system wrapper configuration done.");
	}
	// Used only by the Null stub: there is no information directory or project, and receiver and
	// retriever stay null, so start() throws until a retriever is set.
	initStatus(ignoreStatus);
	getStatus().setInfoDir(null);
	getStatus().setProject(null);
    }
    /**
    * standard constructor, not supported <br>
    * @throws UnsupportedOperationException always
    */
    protected ExportAdapterBase()
    {
	throw new UnsupportedOperationException("illegal call to standard constructor");
    }
    /**
     * initializing constructor <br>
     * @precondition infoDirServerUri != null, infoDirServerUid != null, infoDirServerPwd != null , projName != null
     * @postcondition adapter configured
     * @modifies adapter
     */
    public ExportAdapterBase(URI infoDirServerURI, String infoDirServerUid, char[] infoDirServerPwd,
			     String projName, boolean ignoreStatus,NativeSystemWrapperExport sysWrp)
    throws AdapterException
    {
	this(infoDirServerURI, infoDirServerUid, infoDirServerPwd,
	     projName, ignoreStatus, sysWrp,
	     null, null);
    }
    /**
     * initializing constructor <br>
     * @precondition infoDirServerUri != null, infoDirServerUid != null, infoDirServerPwd != null , projName != null
     * @postcondition adapter configured, receiver & retriever set if <> null
     * @modifies adapter
     */
    public ExportAdapterBase(URI infoDirServerURI, String infoDirServerUid, char[] infoDirServerPwd,
			     String projName, boolean ignoreStatus,NativeSystemWrapperExport sysWrp,
			     Receiver receiver, RetrieverBase retriever)
    throws AdapterException
    {
	// connect with information server
	log.info("registering with information directory ...");
	try
	{
	    // Directory failures are rethrown as AdapterException with the original as cause, so
	    // callers see a single exception type.
	    infoDir = InformationServer.connect(infoDirServerURI, infoDirServerUid, infoDirServerPwd);
	}
	catch(DirectoryException de)
	{
	    // catch directory exception here to stay within hierarchy
	    log.error("connecting with information server: " + de.getMessage());
	    throw new AdapterException(de.getMessage(), de);
	}
	if(log.isDebugEnabled())
	{
	    log.debug("information directory registration done.");
	}
	// check project
	log.info("checking project (" + projName + ") ...");
	try
	{
	    proj = infoDir.getProjectByName(projName);
	    // Set only once the project lookup has succeeded. The system property is process-wide, so
	    // the adapter constructed last decides its value.
	    System.setProperty("org.bradetia.directory.project.name", projName);
	}
	catch(DirectoryException de)
	{
	    log.error("getting project " + projName + ": " + de.getMessage());
	    throw new AdapterException(de.getMessage(), de);
	}
	if(log.isDebugEnabled())
	{
	    log.debug("project check done.");
	}
	// check native system wrapper
	if(sysWrp == null)
	{
	    // The wrapper is checked only after the connection and the project lookup, so a null
	    // wrapper is reported only once those have succeeded.
	    log.error("no native system wrapper supplied, giving up ...");
	    throw new AdapterException("cannot initialize: no native system wrapper supplied");
	}
	log.info("configuring export adapter to use native system wrapper " + sysWrp.getName() + " ...");
	this.sysWrp = sysWrp;
        if(log.isDebugEnabled())
	{
	    log.debug("native system wrapper configuration done.");
	}
	// Status is initialized only after all checks have passed; any exception above leaves it
	// untouched.
	initStatus(ignoreStatus);
	getStatus().setInfoDir(infoDir);
	getStatus().setProject(proj);
	// may be null initially
	setReceiver(receiver);
	// The receiver is always passed on, null included, while a null retriever is simply not set
	// and the field stays null.
	if(retriever != null)
	{
	    setRetriever(retriever);
	}
    }
    /**
     * initializing constructor <br>
     * @precondition infoDir != null, projName != null
     * @postcondition adapter configured
     * @modifies adapter
     */
    public ExportAdapterBase(InformationDirectory infoDir,
			     String projName, boolean ignoreStatus,NativeSystemWrapperExport sysWrp)
	throws AdapterException
    {
	this(infoDir, projName, ignoreStatus, sysWrp, null, null);
    }
    /**
     * initializing constructor <br>
     * @precondition infoDir != null, projName != null
     * @postcondition adapter configured, receiver & retriever set if <> null
     * @modifies adapter
     */
    public ExportAdapterBase(InformationDirectory infoDir,
			     String projName, boolean ignoreStatus,NativeSystemWrapperExport sysWrp,
			     Receiver receiver, RetrieverBase retriever)
	throws AdapterException
    {
	// more or less same implementation as above, except connect to InformationServer part
	if(infoDir == null)
	{
	    // Checked here because this constructor takes an existing directory instead of connecting
	    // itself.
	    log.error("no information directory supplied, giving up ...");
	    throw new AdapterException("cannot initialize: no information directory supplied");
	}
	this.infoDir = infoDir;
	// check project
	log.info("checking project (" + projName + ") ...");
	try
	{
	    proj = infoDir.getProjectByName(projName);
	    System.setProperty("org.bradetia.directory.project.name", projName);
	}
	catch(DirectoryException de)
	{
	    log.error("getting project " + projName + ": " + de.getMessage());
	    throw new AdapterException(de.getMessage(), de);
	}
	if(log.isDebugEnabled())
	{
	    log.debug("project check done.");
	}
	// check native system wrapper
	if(sysWrp == null)
	{
	    log.error("no native system wrapper supplied, giving up ...");
	    throw new AdapterException("cannot initialize: no native system wrapper supplied");
	}
	log.info("configuring export adapter to use native system wrapper " + sysWrp.getName() + " ...");
	this.sysWrp = sysWrp;
        if(log.isDebugEnabled())
	{
	    log.debug("native system wrapper configuration done.");
	}
	initStatus(ignoreStatus);
	getStatus().setInfoDir(infoDir);
	getStatus().setProject(proj);
	// may be null initially
	setReceiver(receiver);
	if(retriever != null)
	{
	    setRetriever(retriever);
	}
    }
    /** get this AdapterAccessPoint's mode
    * @return mode for this adapter
    */
    public AdapterType getMode()
    {
	return AdapterType.EXPORT_ADAPTER;
    }
    /** get application name of configured native system wrapper
    * @return application name
    */
    @Override
    public final String getApplication()
    {
	return sysWrp.getApplication();
    }

    /** get application revision of configured native system wrapper
    * @return application revision name
    */
    @Override
    public final String getApplicationRevision()
    {
	return sysWrp.getApplicationRevision();
    }
    /**
    * get target name of configured native system wrapper
    * @return target name
    */
    @Override
    public final String getTarget()
    {
	return sysWrp.getTarget();
    }
    /**
    * get target object types the configured target can handle<br>
    * @return List of object types, for details see the native system wrapper interface;
    *  null if the wrapper failed to supply them
    */
    public final List getHandledObjTypes()
    {
	// Returns null instead of throwing when the wrapper fails; the error is only logged.
	List handledObjTypes = null;
	try
	{
	    handledObjTypes = sysWrp.getHandledObjTypes();
	} catch(NativeSystemWrapperException nswe)
	{
	    // log only
	    log.error(nswe.getMessage(), nswe);
	}
	return handledObjTypes;
    }

    // returns INVALID if wrong combination
    String getRetrieveMode()
    {
	// possible modes
	//timeout | notification | retrieve mode
	//0       | no           | synchron
	//>0      | no           | combined timeout
	//n.a     | yes           | asynchron
	if(retriever != null && retriever instanceof SyncRetriever)
	{
	    // Any SyncRetriever yields synchronous mode, whatever its timeout and whether or not a
	    // receiver is set.
	    return SYNCHRONOUS;
	}
	if(retriever != null && retriever instanceof AsyncRetriever && receiver != null)
	{
	    // An AsyncRetriever needs a receiver. Without one, as with no retriever at all, the mode
	    // is INVALID.
	    return ASYNCHRONOUS;
	}
	if(retriever != null && retriever instanceof SyncRetriever &&
	   ((SyncRetriever)retriever).getTimeout() > 0 &&
	   receiver != null)
	{
	    return COMBINED;
	}
	return INVALID;
    }

    /** starts export adapter
      *
      */
    @Override
    public void start()
    {
	// check receiver and retriever
	if(getRetrieveMode().equals(INVALID ))
	{
	    // The configuration is checked first, so an invalid one throws before the adapter or the
	    // wrapper is touched.
	    StringBuilder msg = new StringBuilder();
	    msg.append("invalid export adapter configuration (");
	    msg.append("retriever=");
	    if(retriever != null)
	    {
		msg.append(retriever.getClass().getName()).append(" ");
		if(retriever instanceof SyncRetriever)
		{
		    msg.append("timeout=").append(((SyncRetriever)retriever).getTimeout()).append(" ");
		}
	    }
	    else
	    {
		msg.append("none ");
	    }
	    msg.append("receiver=");
	    if(receiver != null)
	    {
		msg.append(receiver.getClass().getName());
	    }
	    else
	    {
		msg.append("none");
	    }
	    msg.append(")");
	    throw new AdapterException(msg.toString());
	}
	if(log.isDebugEnabled())
	{
	    log.debug("starting export adapter ...");
	}
	if(started)
	{
	    // must be stopped before being started again
	    if(log.isDebugEnabled())
	    {
		log.debug("export adapter already started, must be stopped before being started again ...");
	    }
	    // On a restart, stop() unregisters the receiver and shuts the wrapper down before they are
	    // started again.
	    stop();
	}
	// initialize wrapper
	if(log.isDebugEnabled())
	{
	    log.debug("initializing native system wrapper ...");
	}
	try
	{
	    sysWrp.startup(this);
	}
	catch(NativeSystemWrapperException nswe)
	{
	    String msg = "when initializing native system wrapper: " + nswe.getMessage();
	    log.error(msg);
	    throw new AdapterException(msg, nswe);
	}
	catch(Exception e)
	{
	    log.fatal("unhandled exception propagated from native system wrapper", e);
	    // Any exception other than NativeSystemWrapperException is passed on as AdapterException.
	    throw new AdapterException("unhandled exception propagated from native system wrapper", e);
	}
	if(log.isDebugEnabled())
	{
	    log.debug("native system wrapper initialized.");
	}
	if(receiver != null)
	{
	    if(log.isDebugEnabled())
	    {
		log.debug("starting receiver ...");
	    }
	    // The receiver is registered only after the wrapper has started, so a failed wrapper
	    // startup leaves the receiver unregistered.
	    try
	    {
		receiver.register(getInfoDir());
	    }
	    catch(RuntimeException re)
	    {
		try
		{
		    sysWrp.shutdown();
		}
		catch(Exception se)
		{
		    log.error("when stopping native system wrapper: " + se.getMessage(), se);
		}
		throw re;
	    }
	}
	// started is set only after every step has succeeded. If receiver registration throws, the
	// wrapper is shut down again before the exception is passed on.
	start1();

	// set status
	started = true;
        if(log.isDebugEnabled())
	{
	    log.debug("done.");
	}
    }
    /**
     * Invoked by start() before the status is set to started.
     *
     * This method is empty.
     */
    protected void start1()
    {
    }
    /** stop export adapter
     */
    @Override
    public void stop()
    {
        if(log.isDebugEnabled())
	{
	    log.debug("stopping export adapter ...");
	}
	if(!started)
	{
	    // cant be stopped
	    if(log.isDebugEnabled())
	    {
		log.debug("export adapter not started, cannot be stopped");
	    }
	    return;
	}
	stop1();

	// unregister receiver if defined
	if(receiver != null)
	{
	    if(log.isDebugEnabled())
	    {
		log.debug("stopping receiver ...");
	    }
	    // The receiver is unregistered before the wrapper is shut down, the reverse of the order
	    // in start().
	    receiver.unregister(getInfoDir());
	}
	// shut down wrapper
	if(log.isDebugEnabled())
	{
	    log.debug("stopping native system wrapper ...");
	}
	try
	{
	    // If shutdown throws, started stays true, so stop() can be called again.
	    sysWrp.shutdown();
	}
	catch(NativeSystemWrapperException nswe)
	{
	    String msg = "when stopping native system wrapper: " + nswe.getMessage();
	    log.error(msg);
	    throw new AdapterException(msg, nswe);
	}
	catch(Exception e)
	{
	    log.fatal("unhandled exception propagated from native system wrapper", e);
	    // Any exception other than NativeSystemWrapperException is passed on as AdapterException.
	    throw new AdapterException("unhandled exception propagated from native system wrapper", e);
	}
	if(log.isDebugEnabled())
	{
	    log.debug("native system wrapper stopped.");
	}
	// set status
	started = false;
        if(log.isDebugEnabled())
	{
	    log.debug("done.");
	}
    }
     /**
      * Invoked by stop() before the receiver and the native system wrapper are stopped.
      *
      * This method is empty.
      *
      * @precondition started
      */
    protected void stop1()
    {
    }

    /** checks whether adapter has been started
    * @return true if adapter has been started, false otherwise
    */
    @Override
    public boolean isStarted()
    {
	return started;
    }
    /** get this AdapterAccessPoint's information directory
     *
    * @return information directory
    */
    @Override
    public InformationDirectory getInfoDir()
    {
	return infoDir;
    }
    /** get this AdapterAccessPoint's project
     * @return project handled
     */

    @Override
    public Project getProject()
    {
	return proj;
    }
    /** get context name.<br>
     * This is elementary for discriminating different projects.<br>
     * @return context name (here: project common name)
     */
    @Override
    public String getContextName()
    {
	// Null for the Null stub, which has no project.
	return proj != null ? proj.getCommonName() : null;
    }
    /** get connected native system wrapper
     * @return connected native system wrapper
     */
    public NativeSystemWrapperExport getSystemWrapper()
    {
	return sysWrp;
    }
    /**
    * get receiver<br>
    * might be null if no receiver is currently used or involved
    * @return the receiver currently in use
    */
    public Receiver getReceiver()
    {
	return receiver;
    }

    /**
    * set new (or remove existing) receiver<br>
    * @param receiver the new receiver to set, null to remove
    * @return the previously set receiver
    * @postcondition receiver == value<br>
    * @modifies self
    * @throws AdapterException if adapter running
    */
    public final Receiver setReceiver(Receiver receiver)
    {
	if(isStarted())
	{
	    throw new AdapterException("cannot set receiver on a running export adapter");
	}
	Receiver previousReceiver = this.receiver;
        if(receiver != null)
	{
	    log.info("configuring export adapter to use receiver " + receiver.getName() + " ...");
	    // The previous receiver is only dropped from the field, not unregistered; it is handed
	    // back to the caller.
	    if(this.receiver != null)
	    {
	        if(log.isDebugEnabled())
	        {
	            log.debug("unregistering current receiver from information directory ...");
	        }
		this.receiver = null;
	    }
	    if(log.isDebugEnabled())
	    {
	        log.debug("registering new receiver with information directory ...");
	    }
	    this.receiver = receiver;
	    // sysWrp is set in every constructor before setReceiver can run, so the receiver always
	    // gets the wrapper.
	    this.receiver.setSystemWrapper(sysWrp);
	}
	else
	{
	    log.info("configuring export adapter to use no receiver ...");
	    this.receiver = null;
	}
        if(log.isDebugEnabled())
	{
	    log.debug("receiver configuration done.");
	}
	return previousReceiver;
    }
    /**
    * get the retriever currently configured
    * @return the retriever currently in use
    */
    public RetrieverBase getRetriever()
    {
	return retriever;
    }

    /**
    * set new (or remove existing) retriever<br>
    * @param retriever the new retriever to set, null to remove
    * @return the previously set retriever
    * @postcondition retriever == value<br>
    * @modifies self
    * @throws AdapterException if adapter running
    */
    public final RetrieverBase setRetriever(RetrieverBase retriever)
    {
        if(isStarted())
	{
	    throw new AdapterException("cannot set retriever on a running export adapter");
	}
	if(retriever != null)
	{
	    log.info("configuring export adapter to use " +
		     retriever.getMode() + " using " + retriever.getName() + " ...");
	}
	else
	{
	    log.info("configuring export adapter to use no synchronous retriever ...");
	}
	RetrieverBase previousRetriever = this.retriever;
	// The field stays null while the new retriever is wired up. If wiring throws, the adapter is
	// left without a retriever and the previous one is lost.
	this.retriever = null;
	if(retriever != null)
	{
	    retriever.setExportAdapter(this);
	    retriever.setSystemWrapper(sysWrp);
	}
	this.retriever = retriever;
	if(log.isDebugEnabled())
	{
	    log.debug("retriever configuration done.");
	}
	return previousRetriever;
    }
    /**
    * export IOEs using the configured retriever
    * @param ioEntries list containing IOEs to be exported
    * @throws AdapterException if adapter not running
    */
    public void putIOEs(List<InformationObjectEntry> ioEntries)
    {
	if(!isStarted())
	{
	    throw new AdapterException("cannot put IOEs on a not running export adapter");
	}
	if(log.isDebugEnabled())
	{
	    log.debug("got " + ioEntries.size() + " new entries (project=" + getContextName() + "infoDir=" + (infoDir != null ? infoDir.getServerURI() : null) + ")");
	}
	// With no retriever or an empty list, nothing happens beyond the started check.
	if(retriever != null && ioEntries.size() >0)
	{
	    if(log.isDebugEnabled())
	    {
	        // build the message only if debug is enabled
		StringBuilder msg = new StringBuilder();
		msg.append("requesting objects ");
		if(retriever instanceof SyncRetriever)
		{
		    msg.append("synchronously (timeout is ").append(((SyncRetriever)retriever).getTimeout()).append(") ...");
		}
		if(retriever instanceof AsyncRetriever)
		{
		    msg.append("asynchronously ...");
		}
	        if(log.isDebugEnabled())
		{
		    log.debug(msg.toString());
		}
	    }
	    // call the three phases of the retriever
	    retriever.initiateRetrieve(ioEntries);
	    // The three phases get the same list in this order; an exception from one phase skips the
	    // phases after it, terminateRetrieve included.
	    retriever.retrieve(ioEntries);
	    retriever.terminateRetrieve(ioEntries);
	    if(log.isDebugEnabled())
	    {
		log.debug("done.");
	    }
	}
    }
    /**
    * static nested class implementing class behavior to be used as stub
    * if real export adapter implementation not ready yet
    */
    public static class Null extends ExportAdapterBase
    {
	// constants
	static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");
  	/**
  	  * initializing constructor <br>
  	  * @precondition sysWrp != null
  	  * @modifies adapter
  	  */
  	 public Null(boolean ignoreStatus, NativeSystemWrapperExport sysWrp)
	 {
	    // The private constructor is reachable here because a nested class shares access to the
	    // private members of its enclosing class.
	    super(ignoreStatus, sysWrp);
	 }
  	/**
  	* get textual description of adapter.
  	* @return textual description of adapter
  	*/
  	@Override
  	public String getDescription()
  	{
  	return "dummy implementation of an Export Adapter";
  	}
  	/**
  	  * get revision for this adapter within a certain revision control system.<br>
  	  * used for logging & debugging reasons only.
  	  * @return revision string for adapter
  	  */
  	@Override
  	public String getRevision()
  	{
  	return REVISION;
  	}
    }
  }
