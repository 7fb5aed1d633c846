/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import java.util.Set;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;

/**
 * The directory entry of an advertised information object.
 */
public interface InformationObjectEntry extends DirectoryEntry, ObjectInstance {

    POID getPOID();

    /** The RCID of the object's data source. */
    String getRCID();

    String getVersion();

    /** The type name of the object's POID. */
    String getErmType();

    /** The data sources that contributed to the object. */
    Set<String> getContributors();

    /** True once the object data was retrieved. */
    boolean isDataRetrieved();
}
