package org.bradetia.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe helpers for collections.
 */
public final class CollectionsHelper {

    private CollectionsHelper() {
    }

    /** A new mutable set holding the elements of the array, in array order. */
    public static <T> Set<T> newSet(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    /** Tells whether the collection is null or empty. */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Tells whether the collection is neither null nor empty. */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    /** Tells whether the map is neither null nor empty. */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
