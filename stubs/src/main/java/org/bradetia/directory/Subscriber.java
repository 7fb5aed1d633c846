/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.util.List;

import org.bradetia.directory.schema.Project;

/**
 * Is told about the entries advertised in the projects of a directory.
 */
public interface Subscriber {

    /**
     * Called after objects were advertised.
     *
     * @param ioEntries the new InformationObjectEntry objects
     */
    void notify(InformationDirectory infoDir, Project project, List ioEntries);
}
