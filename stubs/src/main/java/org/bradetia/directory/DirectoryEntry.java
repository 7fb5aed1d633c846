/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import org.bradetia.util.TimeStamp;

/**
 * An entry of the directory.
 */
public interface DirectoryEntry {

    String getCommonName();

    DBID getDBID();

    /** The directory holding the entry. */
    InformationDirectory getInfoDir();

    TimeStamp getModifyTimestamp();
}
