package org.bradetia.dataset;

/**
 * An element of a dataset whose type is a class of the type dictionary.
 */
public interface TypedElement {
}
