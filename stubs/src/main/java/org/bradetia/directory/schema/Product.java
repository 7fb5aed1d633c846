/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import org.bradetia.binding.POID;

/**
 * A product of a project.
 */
public interface Product {

    POID getPOID();

    String getCommonName();
}
