/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import org.bradetia.binding.POID;

/**
 * A product of a project. Made by Project.createProduct.
 */
public class Product {
    private final POID poid;
    private final String commonName;

    public Product(POID poid, String commonName) {
        this.poid = poid;
        this.commonName = commonName;
    }

    public POID getPOID() {
        return poid;
    }

    public String getCommonName() {
        return commonName;
    }
}
