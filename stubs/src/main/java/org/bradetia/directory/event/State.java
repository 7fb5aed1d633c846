/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.event;

import java.io.Serializable;

/**
 * A state that objects reach; an event reports that they reached it.
 */
public class State implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final EventCategory category;

    public State(String name, EventCategory category) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /** The category of the events that report this state. */
    public EventCategory getCategory() {
        return category;
    }
}
