package org.bradetia.util.filter;

/**
 * A filter that selects objects; events carry it to tell which selection they concern.
 */
public interface Filter {
}
