/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * The id of a directory entry: its distinguished name.
 */
public class DBID {
    private final String dn;

    DBID(String dn) {
        this.dn = dn;
    }

    public String toDN() {
        return dn;
    }
}
