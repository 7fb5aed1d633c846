/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.event;

import java.io.Serializable;

/**
 * The priority of an event, known by name.
 */
public class Priority implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public Priority(String name) {
        this.name = name;
    }

    /** The name, as used in event filters. */
    @Override
    public String toString() {
        return name;
    }
}
