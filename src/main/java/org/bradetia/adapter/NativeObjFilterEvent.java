package org.bradetia.adapter;

import java.util.Collection;
import java.util.EventObject;

import org.bradetia.util.filter.Filter;

/**
 * This class wraps a collection of EarlyBoundObjects being received by
 * an adapter together with the filter being applied.
 *
 * @see NativeObjectEvent
 */

public class NativeObjFilterEvent extends EventObject {

  /**
   * Creates a new event.
   *
   * @param objs      a Collection of EarlyBoundObjects being received
   * @param filter    a filter being applied
   * @param source    the receiver of the object
   */
  public NativeObjFilterEvent(Collection objs, Filter filter, Object source) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    // The collection is kept as given, so later changes by the caller show through
    // getNativeObjects.
    this.objs = objs;
    this.filter = filter;
  }

  /**
   * returns a collection of EarlyBoundObjects received
   */
  public Collection getNativeObjects() { return objs; }

  /**
   * returns a filter being applied
   */
  public Filter getFilter() { return filter; }

  private Collection objs=null; 
  private Filter  filter=null; 
}
