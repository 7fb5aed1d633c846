package org.bradetia.binding.erm;

import org.bradetia.binding.BoundObjectInstance;

/**
 * An instance of the entity reference model (ERM).
 */
public interface Instance extends BoundObjectInstance {
}
