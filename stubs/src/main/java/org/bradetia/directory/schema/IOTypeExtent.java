/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import java.util.Collection;

/**
 * The slots of the objects of one type.
 */
public interface IOTypeExtent {

    Collection<IOSlot> getSlots();
}
