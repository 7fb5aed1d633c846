package org.bradetia.binding.erm;

import org.bradetia.binding.POID;
import org.bradetia.jeb.GenericObject;
import org.bradetia.jeb.ObjectSet;

/**
 * Creates ERM objects in object sets.
 */
public final class ErmFactory {

    private ErmFactory() {
    }

    /** A new key/value pair in the set, with the POID (rcid, KeyValue, name, version). */
    public static KeyValue newKeyValue(ObjectSet os, String rcid, String name, String version) {
        return new GenericObject(os, new POID(rcid, KeyValue.class.getName(), name, version));
    }
}
