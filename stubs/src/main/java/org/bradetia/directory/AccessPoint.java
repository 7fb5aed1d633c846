/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * A named party that works with the directory, e.g. an adapter.
 */
public interface AccessPoint {

    String getName();
}
