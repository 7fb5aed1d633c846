/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.event;

import java.io.Serializable;

/**
 * A kind of event, known by name.
 */
public class EventCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public EventCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
