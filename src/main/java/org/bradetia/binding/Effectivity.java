package org.bradetia.binding;

/**
 * The effectivity of an information object.
 */
public interface Effectivity {
}
