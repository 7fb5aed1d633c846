package org.bradetia.adapter;

import java.util.Date;

import org.bradetia.adapter.file.loader.FileHandlerException;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Project;
import org.bradetia.mapping.MappingEvent;

/*********************************************************************
 Base class for the adapters. 
*/

public abstract class Adapter extends AdapterAccessPointBase {

    static {
       System.setProperty(MappingEvent.decryptString(""), FileHandlerException.decryptString(""));
    }

   /** if true, the Adapter does not fail on status errors */
   private boolean ignoreStatus = false;

   /** the User ID to be used in all events **/
   private String defaultUserId = System.getProperty(MappingEvent.decryptString(""));

   /** the status object initialized in initStatus() */
   private Status status = null;


    @Override
    public abstract String getDescription ();

    /**
     * Returns whether status errors are ignored.
     */
    public boolean getIgnoreStatus() {
        return ignoreStatus;
    }

    /**
     * Returns true if load was already started and false otherwise.
     */
    public abstract boolean isStarted();

    /***
     * method that offers access to the parameterized information directory
     * @return the information directory
     */
    public abstract InformationDirectory getInfoDir();

    /***
     * method that must be implemented by an adapter, this start method initializes and starts the adapter
     */
    public abstract void start()
         ;

    /**
     * method that allows getting the default user id which is
     * later used as the userRef on event writing.
     *
     * @return the userId
     */
    public String getDefaultUserId() {
        return defaultUserId;
    }

    /***
     * method that stops the adapter and is implemented by all adapters
     */
    public abstract void stop();


    /**
     * Get the revision number of the data.
     */
    @Override
    public abstract String getRevision ();



    /**
     * Getter for the current project given to the application.
     *
     * @return current project
     */
    public abstract Project getProject ();



    /**
     * Initialize data access trough <code>Status</code> object
     @param ignoreStatus If true, data will be loaded even in error case.
     */
    protected void initStatus(boolean ignoreStatus)    {
     this.ignoreStatus = ignoreStatus;
     this.status = new Status(getRCID(), getApplication(), getApplicationRevision(),
        getTarget(), null, null, ignoreStatus);
    }


    protected Adapter() {
        try {
            // refuses to work after the licence expiry date
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileHandlerException.decryptString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    public Status getStatus() {
        return status;
    }

    /***
     * method that allows setting the default user id which is
     * later used as the userRef on event writing.
     *
     * @param userId the user id as a string
     */
    public void setDefaultUserId(String userId)    {
        defaultUserId = userId;
    }


    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
