package org.bradetia.binding;

/**
 * An object of a binding, identified by its POID.
 */
public interface BoundObjectInstance {

    /** The persistent object id. */
    POID getPOID();
}
