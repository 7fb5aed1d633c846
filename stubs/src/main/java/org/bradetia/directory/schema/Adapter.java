/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/**
 * The directory entry of an adapter.
 */
public interface Adapter extends DirectoryEntry {

    /** The domain component of the adapter's host. */
    String getDomainComponent();
}
