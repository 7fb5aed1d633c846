/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import org.bradetia.directory.schema.AdapterType;

/**
 * Base of the adapters as access points: names them after their application and target.
 */
public abstract class AdapterAccessPointBase implements AdapterAccessPoint {

    /** "$Revision: 101ba722637c $" gives "101ba722637c". */
    public static String extractRevision(String keyword) {
        return keyword.replace("$Revision:", "").replace("$", "").trim();
    }

    public abstract String getApplication();

    public abstract String getApplicationRevision();

    public abstract String getTarget();

    public abstract String getRevision();

    /** The data-source id of the adapter, used in POIDs and status files. */
    public String getRCID() {
        return getApplication() + "_" + getTarget();
    }

    public String getName() {
        return getClass().getName();
    }

    public String getDescription() {
        return getName() + " " + getRevision();
    }

    /** The project the adapter found at its start: the system property it sets then. */
    public String getProjectName() {
        return System.getProperty("org.bradetia.directory.project.name");
    }

    public String getContextName() {
        return getProjectName();
    }

    /** The kind of adapter; null for one of no listed kind. */
    public AdapterType getMode() {
        return null;
    }
}
