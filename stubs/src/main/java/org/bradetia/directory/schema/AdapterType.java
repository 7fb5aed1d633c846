/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

/**
 * What an adapter does.
 */
public enum AdapterType {
    EXPORT_ADAPTER, SUBSCRIBER, TRANSLATOR
}
