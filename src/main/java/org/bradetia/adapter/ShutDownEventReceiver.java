package org.bradetia.adapter;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.TimeStamp;

/**
 * An event receiver that stops the publisher and exits the JVM
 * when an event comes in.
 * @see PublisherBase
 */

public class ShutDownEventReceiver extends EventReceiver
{
  public ShutDownEventReceiver (PublisherBase publisher,
			 String eventCategoryName,
			 Properties responseCriterion,
			 TimeStamp since,
			 byte notify)
{
    super(publisher,eventCategoryName,responseCriterion,since,notify);
  }

  public String getName()
{
    return "ShutDownEventReceiver "+REVISION;
  }


  /**
   * This is where you can customize your reaction to the event.
   *
   * @param infodir   the directory sending the event
   * @param scope     the project scope of this adapter
   * @param event     the event that was received
   */
  protected void onEventCustomized(InformationDirectory infodir,
				   DirectoryEntry scope,
				   Event event) throws AdapterException {
   // For a non-project scope, AdapterException is thrown and the adapter keeps running.
   if(!(scope instanceof Project)) {
      throw new AdapterException("scope is not a project, cannot call poll on a publisher with a scope of type "+scope.getClass().getName());
    }
    log.debug("shutting down publisher "+getAdapter().getRCID());
    // stop runs before System.exit so the adapter's own shutdown completes first.
    getAdapter().stop();
    // Never returns. Exiting runs the JVM's shutdown hooks, including any StopRetirer.
    System.exit(0);
}


  private static Logger log =
		Logger.getLogger("org.bradetia.adapter.ShutDownEventReceiver");

  private static final String REVISION=
		AdapterAccessPointBase.extractRevision("$Revision: 8518bc6f65ca $");
}
