package org.bradetia.binding;

/**
 * An object instance that can be ordered against other instances.
 */
public interface ObjectInstance extends Comparable<ObjectInstance> {
}
