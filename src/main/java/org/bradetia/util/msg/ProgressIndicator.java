package org.bradetia.util.msg;

/**
 * Shows the progress of a job of known size. Implementations need a public no-arg constructor.
 */
public interface ProgressIndicator {

    /**
     * Starts a job.
     *
     * @param title  the title of the job, or null
     * @param prefix a prefix for the progress output, or null
     * @param count  the number of steps
     */
    void initiate(String title, String prefix, long count);

    /** One step is done. */
    void tick();

    /** The job is finished. */
    void terminate();
}
