/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

/**
 * The directory could not be reached. The in-process directory never throws it.
 */
public class DirectoryCommunicationException extends DirectoryException {

    public DirectoryCommunicationException(String message) {
        super(message);
    }
}
