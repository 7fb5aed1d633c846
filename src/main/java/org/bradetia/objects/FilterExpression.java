package org.bradetia.objects;

/**
 * A search expression over the attributes of objects.
 */
public interface FilterExpression {
}
