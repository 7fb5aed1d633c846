package org.bradetia.adapter;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.util.TimeStamp;

/**
 * A no-operation event receiver.
 * Does nothing for the event coming in.
 * @see Adapter
 */

public class NoOpEventReceiver extends EventReceiver
{
  public NoOpEventReceiver(Adapter adapter,
			 String eventCategoryName,
			 Properties responseCriterion,
			 TimeStamp since,
			 byte notify)
  {
    super(adapter,eventCategoryName,responseCriterion,since,notify);
  }

  /**
   * The name carries the revision extracted once at class load.
   */
  public String getName()
  { return "NoOpEventReceiver "+REVISION;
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
    // Only logs. It never throws AdapterException and never touches the adapter.
    log.debug("doing nothing on event");
  }

  private static Logger log =
		Logger.getLogger("org.bradetia.adapter.NoOpEventReceiver");

  /**
   * Computed once when the class loads, not per call.
   */
  private static final String REVISION=
		AdapterAccessPointBase.extractRevision("$Revision: 8518bc6f65ca $");
}
