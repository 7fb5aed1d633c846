package org.bradetia.process;

/**
 * Executes the jobs that a {@link JobScheduler} takes from a {@link ProcessingQueue}.
 */
public interface Processor<J extends Job> {

    /** Executes the given job in the calling thread. */
    void execute(J job);

    /** Returns a description of what the processor is doing now. */
    String getProcessingState();
}
