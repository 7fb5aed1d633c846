package org.bradetia.jeb;

import java.util.List;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/**
 * An object of an object set, with simple (string) and list attributes.
 */
public interface EarlyBoundObject extends BoundObjectInstance {

    /** The set holding this object, or null once it was removed. */
    ObjectSet getObjectSet();

    /** The POID of the base object this object extends, or null. */
    POID getBaseObjectPOID();

    /**
     * Sets a simple attribute; null removes it.
     *
     * @throws ObjectNotLoadedException if the object is in no object set
     */
    void setSimpleAttribute(String name, String value) throws ObjectNotLoadedException;

    /** The values of a list attribute, or null if it is not set. */
    List getListAttribute(String name);

    /** Sets a list attribute; null removes it. */
    void setListAttribute(String name, List values);

    String getVersion();

    void setCreator(String creator);

    /** Removes this object from its object set. */
    void remove();
}
