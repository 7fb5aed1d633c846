package org.bradetia.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Takes the jobs out of a {@link ProcessingQueue} one at a time and hands them to a
 * {@link Processor}. It ends at the stop time, after the idle timeout (unless it runs as a
 * daemon), or when its thread is interrupted, and tells its {@link TimeoutListener}s why.
 */
public class JobScheduler<J extends Job> implements Runnable {

    private static final Logger logger = Logger.getLogger(JobScheduler.class);

    /** The longest time to wait for a job before the timeouts are checked again. */
    private static final long POLL_MILLIS = 1000L;

    /**
     * Told when a scheduler ends because of its stop time or its idle timeout.
     */
    public interface TimeoutListener {

        /** The stop time has come. */
        void timeToStop();

        /** No job came within the idle timeout. */
        void idleTimeout();
    }

    private final ProcessingQueue<J> queue;
    private final long idleTimeoutMillis;
    private final long stopAt;
    private final boolean daemon;
    private final Processor<J> processor;
    private final List<TimeoutListener> listeners = new CopyOnWriteArrayList<TimeoutListener>();

    /**
     * @param queue the queue to take the jobs from
     * @param idleTimeout seconds without a job after which the scheduler ends; 0 or less for none
     * @param stopAt the time (milliseconds since the epoch) at which the scheduler ends
     * @param daemon if true, the scheduler waits for jobs for ever and the idle timeout is not used
     * @param processor the processor that executes the jobs
     */
    public JobScheduler(ProcessingQueue<J> queue, int idleTimeout, long stopAt, boolean daemon, Processor<J> processor) {
        this.queue = queue;
        this.idleTimeoutMillis = idleTimeout * 1000L;
        this.stopAt = stopAt;
        this.daemon = daemon;
        this.processor = processor;
    }

    /** Adds a listener that is told when the scheduler ends by a timeout. */
    public void addTimeoutListener(TimeoutListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs the scheduler in a new thread.
     *
     * @return the started thread; interrupting it ends the scheduler
     */
    public static Thread start(JobScheduler<?> scheduler, String threadName, boolean daemon) {
        Thread thread = new Thread(scheduler, threadName);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

    public void run() {
        long idleSince = System.currentTimeMillis();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                if (now >= stopAt) {
                    logger.info("stop time reached");
                    for (TimeoutListener l : listeners) {
                        l.timeToStop();
                    }
                    return;
                }
                if (!daemon && idleTimeoutMillis > 0L && now - idleSince >= idleTimeoutMillis) {
                    logger.info("idle timeout reached");
                    for (TimeoutListener l : listeners) {
                        l.idleTimeout();
                    }
                    return;
                }

                J job = queue.poll(Math.min(POLL_MILLIS, stopAt - now));
                if (job == null) {
                    continue;
                }
                try {
                    processor.execute(job);
                } catch (RuntimeException e) {
                    logger.error("job " + job.getId() + " failed", e);
                } finally {
                    queue.jobFinished();
                }
                idleSince = System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            logger.debug("job scheduler interrupted");
        }
    }
}
