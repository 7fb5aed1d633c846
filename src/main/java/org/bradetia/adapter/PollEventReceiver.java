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
 * This PollEventReceiver invokes the poll method on the Publisher class
 * in the event handler.
 * @see PublisherBase
 */

public class PollEventReceiver extends EventReceiver
{
  public PollEventReceiver(PublisherBase publisher,
			 String eventCategoryName,
			 Properties responseCriterion,
			 TimeStamp since,
			 byte notify)
  {
    super(publisher,eventCategoryName,responseCriterion,since,notify);
  }

  public String getName()
  { return "PollEventReceiver "+REVISION;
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
    // poll needs a Project scope. Any other scope type is rejected before the adapter is touched.
    if(!(scope instanceof Project)) {
      throw new AdapterException("scope is not a project, cannot call poll on a publisher with a scope of type "+scope.getClass().getName());
    }
    // The constructor only accepts a PublisherBase. The cast below holds as long as getAdapter
    // returns the adapter passed to super.
    log.debug("invoking poll on publisher "+getAdapter().getRCID());
    ((PublisherBase)getAdapter()).poll(infodir,(Project)scope);
  }

  private static Logger log =
		Logger.getLogger("org.bradetia.adapter.PollEventReceiver");

  private static final String REVISION=
		AdapterAccessPointBase.extractRevision("$Revision: 8518bc6f65ca $");
}
