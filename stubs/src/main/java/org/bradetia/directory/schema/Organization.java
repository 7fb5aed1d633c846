/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import org.bradetia.directory.DBID;
import org.bradetia.directory.InformationDirectory;

/**
 * An organisation. The in-process directory holds none: its setup creates projects only.
 */
public abstract class Organization extends Context {

    protected Organization(InformationDirectory infoDir, String name, DBID dbid) {
        super(infoDir, name, dbid);
    }
}
