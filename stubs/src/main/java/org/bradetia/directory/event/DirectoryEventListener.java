/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.event;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;

/**
 * Is told about the events of a project.
 */
public interface DirectoryEventListener {

    /**
     * @param scope the project the event happened in
     */
    void onEvent(InformationDirectory infoDir, DirectoryEntry scope, Event event);
}
