/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * An adapter as an access point.
 */
public interface AdapterAccessPoint extends AccessPoint {

    /** The common name of the context (project or organisation) the adapter works in. */
    String getContextName();
}
