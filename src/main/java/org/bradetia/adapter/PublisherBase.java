package org.bradetia.adapter;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.ExportListener;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;

/**
 * PublisherBase is the superclass of adapters that publish IN-coming information objects:
 * each poll asks the native system wrapper for its information objects and hands them to an
 * {@link Advertiser}, which advertises them in the information directory.
 */
public abstract class PublisherBase extends Adapter implements Publisher
{
    private static final Logger log = Logger.getLogger(PublisherBase.class);

    /** time between two polls when not polling once only */
    static final long POLL_INTERVAL = 60000L;

    /** time between two checks for retired objects */
    static final long RETIRE_INTERVAL = 60000L;

    private volatile boolean started = false;
    private boolean onePollAndStop = false;
    private InformationDirectory infoDir = null;
    private Project proj = null;
    private NativeSystemWrapperImport sysWrp = null;
    private Retirer retirer = null;
    private final List<ExportListener> providers = new ArrayList<>();
    private final List<DirectoryEventListener> eventReceivers = new ArrayList<>();

    /**
     * initializing constructor without information directory and project (see {@link Null})
     */
    private PublisherBase(boolean ignoreStatus, NativeSystemWrapperImport sysWrp)
    {
        setSystemWrapper(sysWrp);
        initStatus(ignoreStatus);
        getStatus().setInfoDir(null);
        getStatus().setProject(null);
    }

    /**
     * initializing constructor: connects with the information directory and looks up the project
     */
    public PublisherBase(URI infoDirServerURI, String infoDirServerUid, char[] infoDirServerPwd,
                         String projName, boolean ignoreStatus, NativeSystemWrapperImport sysWrp)
        throws AdapterException
    {
        log.info("registering with information directory ...");
        try
        {
            infoDir = InformationServer.connect(infoDirServerURI, infoDirServerUid, infoDirServerPwd);
            proj = infoDir.getProjectByName(projName);
        }
        catch (DirectoryException de)
        {
            log.error("connecting with information server: " + de.getMessage());
            throw new AdapterException(de.getMessage(), de);
        }
        if (proj == null)
        {
            throw new AdapterException("no project " + projName);
        }
        System.setProperty("org.bradetia.directory.project.name", projName);
        setSystemWrapper(sysWrp);
        initStatus(ignoreStatus);
        getStatus().setInfoDir(infoDir);
        getStatus().setProject(proj);
    }

    private void setSystemWrapper(NativeSystemWrapperImport sysWrp)
    {
        if (sysWrp == null)
        {
            log.error("no native system wrapper supplied, giving up ...");
            throw new AdapterException("cannot initialize: no native system wrapper supplied");
        }
        log.info("configuring publisher to use native system wrapper " + sysWrp.getName() + " ...");
        this.sysWrp = sysWrp;
    }

    /** cleanup before a poll */
    protected abstract void preparePoll() throws AdapterException;

    /** finalize after a poll */
    protected abstract void finalizePoll() throws AdapterException;

    public NativeSystemWrapperImport getSystemWrapper()
    {
        return sysWrp;
    }

    @Override
    public final String getApplication()
    {
        return sysWrp.getApplication();
    }

    @Override
    public final String getApplicationRevision()
    {
        return sysWrp.getApplicationRevision();
    }

    @Override
    public final String getTarget()
    {
        return sysWrp.getTarget();
    }

    @Override
    public InformationDirectory getInfoDir()
    {
        return infoDir;
    }

    @Override
    public Project getProject()
    {
        return proj;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    /** if set, start() polls once and stops the publisher again */
    public void onePollAndStop(boolean onePollAndStop)
    {
        this.onePollAndStop = onePollAndStop;
    }

    /** adds a provider (Provider or ReplicationExportListener), registered on start() */
    public void addProvider(ExportListener provider)
    {
        if (provider instanceof Provider)
        {
            ((Provider) provider).setRCID(getRCID());
            ((Provider) provider).setSystemWrapper(sysWrp);
        }
        else if (provider instanceof ReplicationExportListener)
        {
            ((ReplicationExportListener) provider).setRcid(getRCID());
            ((ReplicationExportListener) provider).setWrapper(sysWrp);
        }
        providers.add(provider);
    }

    /** adds an event receiver (EventReceiver or AbstractEventAdapter), registered on start() */
    public void addEventReceiver(DirectoryEventListener eventReceiver)
    {
        eventReceivers.add(eventReceiver);
    }

    /**
     * Hands this publisher to every event receiver whose wait condition is the given one; the
     * receiver releases it on its next applicable event.
     */
    public void waitPoint(byte waitCondition)
    {
        for (DirectoryEventListener l : eventReceivers)
        {
            if (l instanceof EventReceiver && ((EventReceiver) l).getWaitCondition() == waitCondition)
            {
                ((EventReceiver) l).addWaitingAdapter(this);
            }
            else if (l instanceof AbstractEventAdapter && ((AbstractEventAdapter) l).getState() == waitCondition)
            {
                ((AbstractEventAdapter) l).startWorker(this);
            }
        }
    }

    /**
     * Starts the wrapper, the providers, the event receivers and the retirer, then polls: once
     * (see {@link #onePollAndStop(boolean)}) or every {@link #POLL_INTERVAL} ms until stopped.
     */
    @Override
    public void start()
    {
        if (started)
        {
            stop();
        }
        try
        {
            sysWrp.startup(this);
        }
        catch (NativeSystemWrapperException nswe)
        {
            String msg = "when initializing native system wrapper: " + nswe.getMessage();
            log.error(msg);
            throw new AdapterException(msg, nswe);
        }
        for (ExportListener p : providers)
        {
            if (p instanceof Provider)
            {
                ((Provider) p).register(infoDir);
            }
            else if (p instanceof ReplicationExportListener)
            {
                ((ReplicationExportListener) p).register(infoDir);
            }
        }
        for (DirectoryEventListener l : eventReceivers)
        {
            if (l instanceof EventReceiver)
            {
                ((EventReceiver) l).register(proj);
            }
            else if (l instanceof AbstractEventAdapter)
            {
                ((AbstractEventAdapter) l).attach(proj);
            }
        }
        retirer = new Retirer(infoDir, sysWrp, getStatus(), getDefaultUserId(), RETIRE_INTERVAL);
        retirer.start();
        started = true;
        while (started)
        {
            waitPoint(EventReceiver.WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY);
            synchronized (this)
            {
                if (!started)
                {
                    break;
                }
                poll(infoDir, proj);
            }
            waitPoint(EventReceiver.WAIT_FOR_EVENT_AFTER_POLL_OR_NOTIFY);
            if (onePollAndStop)
            {
                stop();
                break;
            }
            try
            {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException e)
            {
                stop();
            }
        }
    }

    @Override
    public synchronized void stop()
    {
        if (!started)
        {
            return;
        }
        started = false;
        retirer.pleaseStop();
        for (DirectoryEventListener l : eventReceivers)
        {
            if (l instanceof EventReceiver)
            {
                ((EventReceiver) l).unregister(proj);
            }
            else if (l instanceof AbstractEventAdapter)
            {
                ((AbstractEventAdapter) l).detach(proj);
            }
        }
        for (ExportListener p : providers)
        {
            if (p instanceof Provider)
            {
                ((Provider) p).unregister(infoDir);
            }
            else if (p instanceof ReplicationExportListener)
            {
                ((ReplicationExportListener) p).unregister(infoDir);
            }
        }
        try
        {
            sysWrp.shutdown();
        }
        catch (NativeSystemWrapperException nswe)
        {
            String msg = "when stopping native system wrapper: " + nswe.getMessage();
            log.error(msg);
            throw new AdapterException(msg, nswe);
        }
    }

    /**
     * One poll: the wrapper's information objects go to an {@link Advertiser}, which advertises
     * them in the project; the poll time is kept in the status.
     */
    public void poll(InformationDirectory infoDir, Project project)
    {
        preparePoll();
        List ioAndEventList = Collections.synchronizedList(new ArrayList());
        Advertiser advertiser = new Advertiser(infoDir, project, this, getIgnoreStatus(), ioAndEventList);
        advertiser.start();
        try
        {
            sysWrp.getInfoObjects(infoDir, advertiser.getTargetOs(), advertiser.getTargetOsMap(), ioAndEventList);
        }
        catch (NativeSystemWrapperException nswe)
        {
            log.error(nswe.getMessage());
            throw new AdapterException(nswe.getMessage(), nswe);
        }
        finally
        {
            advertiser.pleaseStop();
            try
            {
                advertiser.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (advertiser.getExceptionDuringRun() != null)
        {
            throw new AdapterException("when advertising", advertiser.getExceptionDuringRun());
        }
        finalizePoll();
        getStatus().setLastPoll(new Date());
        try
        {
            getStatus().save();
        }
        catch (IOException ex)
        {
            throw new AdapterException("trying to save status", ex);
        }
    }

    /**
     * Checks that the project has a product of this name. A missing product is no error for a
     * publisher: it is created if {@code create} is set, otherwise a warning is logged.
     */
    public void checkProduct(String productName, boolean create)
    {
        for (Product p : proj.getProducts())
        {
            if (p.getCommonName().equals(productName))
            {
                return;
            }
        }
        if (create)
        {
            log.info("creating product " + productName + " in project " + proj.getCommonName());
            proj.createProduct(productName);
        }
        else
        {
            log.warn("no product " + productName + " in project " + proj.getCommonName());
        }
    }

    /**
     * Publisher without information directory and project, for wrappers run on their own.
     */
    public static class Null extends PublisherBase
    {
        static final String REVISION = AdapterAccessPointBase.extractRevision("$Revision: 101ba722637c $");

        public Null(boolean ignoreStatus, NativeSystemWrapperImport sysWrp)
        {
            super(ignoreStatus, sysWrp);
        }

        @Override
        public String getDescription()
        {
            return "dummy implementation of a Publisher";
        }

        @Override
        public String getRevision()
        {
            return REVISION;
        }

        @Override
        protected void preparePoll()
        {
        }

        @Override
        protected void finalizePoll()
        {
        }
    }
}
