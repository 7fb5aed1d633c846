/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import java.util.List;

/**
 * The versions of one object in a directory.
 */
public interface IOSlot {

    List<InformationObjectEntry> getVersions();

    String getCommonName();

    String getErmType();
}
