/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * No connection to the directory is known.
 */
public class NoSuchConnectionException extends Exception {
}
