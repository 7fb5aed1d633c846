/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * An access point that advertises information objects.
 */
public interface Publisher extends AccessPoint {

    /** The id of the publisher's data source; it is the RCID of the events it sends. */
    String getRCID();

    String getApplication();

    String getApplicationRevision();

    String getTarget();
}
