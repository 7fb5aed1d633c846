package org.bradetia.process;

/**
 * A request from which a {@link Processor} creates a {@link Job}.
 */
public class JobRequest {
}
