/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.event;

import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;

/**
 * An event: objects reached a state. Its POID has the RCID of the source and the time of the
 * event as version.
 */
public class Event {
    private final POID poid;
    private final State state;
    private final Priority priority;
    private final AccessPoint initiator;

    public Event(POID poid, State state, Priority priority, AccessPoint initiator) {
        this.poid = poid;
        this.state = state;
        this.priority = priority;
        this.initiator = initiator;
    }

    public POID getPOID() {
        return poid;
    }

    /** The category of the state, or null without state. */
    public EventCategory getCategory() {
        return state == null ? null : state.getCategory();
    }

    public State getState() {
        return state;
    }

    public AccessPoint getInitiator() {
        return initiator;
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "event " + poid + (state == null ? "" : " " + state.getName());
    }
}
