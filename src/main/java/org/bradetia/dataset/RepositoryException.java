package org.bradetia.dataset;

/**
 * Thrown when a repository cannot do what it is asked.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }
}
