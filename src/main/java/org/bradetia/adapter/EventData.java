package org.bradetia.adapter;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Context;

/**
 * A convenience class to combine event data.
 * 
 */
public class EventData implements Serializable {
	private static Logger log = Logger.getLogger("org.bradetia.adapter.EventData");
	public State state = null;
	public Priority prio = null;
	public Collection targets = null;
	
	/**
	 * Create new event data.
	 * 
	 * @param targets the set of target POIDs which have transitioned to the state
	 */
	public  EventData(Collection targets) {
		this.targets = targets;
	}
	
	/**
	 * Create new event data.
	 * 
	 * @param state the state to be established at the target POIDs
	 * @param prio the priority of the underlying event
	 * @param targets the set of target POIDs which have transitioned to the state
	 */
	public EventData(State state, Priority prio, Collection targets) {
		this.prio = prio;
		this.state = state;
		this.targets = targets;
	}
	
	/**
	 * Send the event described by this object.
	 * 
	 * @param context the context to send the event to
	 * @param ap the AccessPoint that should be associated with the event to be created
	 * @return the created Event
	 */
	public Event sendEvent(Context context, AccessPoint ap) {
		// Each debug call is guarded so the string concatenation is skipped when debug logging is
		// off.
		if (log.isDebugEnabled()) log.debug("EVENT DATA:");
		if (log.isDebugEnabled()) log.debug("STATE: "+state);
		if (log.isDebugEnabled()) log.debug("Priority: "+prio);
		if (log.isDebugEnabled()) log.debug("Targets#: "+targets);
		// State and priority are null here when the targets-only constructor was used, and they
		// are passed on as they are.
		return context.createEvent(state, prio, ap, targets);
	}
	
	/**
	 * Get the event category of this event data.
	 * 
	 * @return the event category
	 */
	public EventCategory getCategory() {
		// Throws a NullPointerException when this object was built with the targets-only
		// constructor, because state is then null.
		return state.getCategory();
	}
	
	/**
	 * Get the state of this event data.
	 * 
	 * @return the state
	 */
	public State getState() {
		return this.state;
	}
	
	/**
	 * Get the targets of this event data.
	 * 
	 * @return a collection of POIDs describing which (V)ERM instances have transitioned to the given state.
	 */
	public Collection getTargets() {
		return this.targets;
	}
	
	/**
	 * Add new targets to this event data.
	 * 
	 * @param targets a collection of POIDs or DBIDs describing which (V)ERM instances have transitioned to the given state.
	 */
	public void addTargets(Collection targets) {
		// The first call adopts the caller's collection itself, so later additions modify that
		// collection. It must then support addAll, or an UnsupportedOperationException follows.
		if (this.targets == null) {
			this.targets = targets;
		} else {
			this.targets.addAll(targets);
		}
	}
	
}
