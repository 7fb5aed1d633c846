package org.bradetia.adapter;

import java.util.EventListener;

/**
 * A NativeObjFilterListener is attached to an Adapter for the purpose
 * of notifying it that EarlyBoundObjects have been prepared for throughflow to
 * its client. The NativeObjFilterListener can prevent the order to forward
 * objects from being executed via throwing a CancelException.
 */

public interface NativeObjFilterListener extends EventListener
{

  /**
   * Called by a Retriever to notify a client that a filter
   * is being applied and objects have been received.
   *
   * @param e   the event carrying the received objects and the filter
   *
   * @exception CancelException the client may throw a CancelException
   *                            to cancel the forwarding of native objects
   */
  public void objectsReceived(NativeObjFilterEvent e)
       throws CancelException;

}
