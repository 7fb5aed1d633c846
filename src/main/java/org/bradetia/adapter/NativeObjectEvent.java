package org.bradetia.adapter;

import java.util.Collection;
import java.util.EventObject;

/**
 * This class wraps a collection of EarlyBoundObjects being received by
 * an adapter.
 *
 * @see NativeObjectListener
 */

public class NativeObjectEvent extends EventObject {

  /**
   * Creates a new event.
   *
   * @param objects   a Collection of EarlyBoundObjects being received
   * @param source    the receiver of the object
   */
  public NativeObjectEvent(Collection objects, Object source) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    // The collection is kept as given, not copied.
    objs = objects;
  }

  /**
   * returns a collection of EarlyBoundObjects received
   */
  public Collection getNativeObjects() { return objs; }

  private Collection objs=null; 
}
