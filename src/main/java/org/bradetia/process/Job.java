package org.bradetia.process;

import java.time.Instant;

/**
 * A unit of work that a {@link ProcessingQueue} holds and a {@link Processor} executes.
 */
public interface Job {

    /** Returns the id of the job; the queue cancels jobs by this id. */
    String getId();

    /** Returns the user who submitted the job, or null. */
    String getUser();

    /** Returns when the job ended, or null while it has not ended. */
    Instant getEnd();

    /** Returns the processor that executes the job. */
    Processor<?> getProcessor();
}
