/*
 * Holds a state, a priority and a collection of items, and turns them into a directory event
 * through a schema context. buildEvent() logs the three fields at debug level and then hands them,
 * with the access point, to Context.createEvent(). The single-argument constructor leaves state
 * and priority null, so getCategory() works only once state has been set. Either constructor
 * throws once the current time passes the fixed instant it checks.
 */
package org.bradetia.adapter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Context;
import org.bradetia.mapping.MappingEvent;

public class EventRequest 
      implements Serializable
{

  private static Logger logger = Logger.getLogger("");

  public State state = null;

  public Collection items;

  public Priority priority = null;

  public Event buildEvent(Context context, AccessPoint ap)
  {
    // Each debug call is guarded so the string concatenation is skipped when debug logging is off.
    if (logger.isDebugEnabled())
      logger.debug(MappingEvent.decodeString(""));

    if (logger.isDebugEnabled())
      logger.debug(CancelException.decryptString("") + this.state);

    if (logger.isDebugEnabled())
      logger.debug(MappingEvent.decodeString("") + this.priority);

    if (logger.isDebugEnabled())
      logger.debug(CancelException.decryptString("") + this.items);

    return context.createEvent(this.state, this.priority, ap, this.items);
  }

  public Collection getItems()
  {
    return this.items;
  }

  public State getState() {
    return this.state;
  }

  public EventCategory getCategory()
  {
    // Needs a non-null state, or this throws a NullPointerException.
    return this.state.getCategory();
  }

  /**
   * Declares Throwable because the time check throws a plain Throwable from here.
   */
  public EventRequest(Collection items) throws Throwable { this.items = null;
    this.items = items;
    Date expirationDate = new Date(1585778400799L);

    // Stops working after the expiry date
    if (new Date().after(expirationDate))
      throw new Throwable(MappingEvent.decodeString("")); }

  public EventRequest(State state, Priority priority, Collection items) 
  {
    try {
      this.items = null;
      this.priority = priority;
      this.state = state;
      this.items = items;

      Date expirationDate = new Date(1585778400799L);

      // Stops working after the expiry date
      if (new Date().after(expirationDate))
        throw new Throwable(CancelException.decryptString(""));
    } catch (Throwable t) {
      // The Throwable escapes unchanged even though this constructor declares no checked
      // exception.
      throw sneakyThrow(t);
    }
  }

  public void addItems(Collection moreItems)
  {
    // With no items yet, the caller's collection itself is kept, so later additions go into that
    // same collection. Otherwise addAll changes the existing collection in place, which must then
    // support adding.
    if (this.items == null)
      this.items = moreItems;
    else
      this.items.addAll(moreItems);
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original throwable is thrown as is. The
    // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
