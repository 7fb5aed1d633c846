package org.bradetia.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A priority queue of jobs, ordered by a comparator. Jobs are accepted only between
 * {@link #activate()} and {@link #stop()}; a {@link JobScheduler} takes them out with
 * {@link #poll(long)} and reports them done with {@link #jobFinished()}.
 */
public class ProcessingQueue<J extends Job> {

    private final String name;
    private final Comparator<J> comparator;
    private final PriorityQueue<J> jobs;

    private boolean active = false;
    private int running = 0;

    private long lastDequeued = -1L;
    private long dequeuingIntervals = 0L;
    private long dequeuingTotal = 0L;

    /**
     * @param name the name of the queue
     * @param comparator the order in which the jobs are taken out
     */
    public ProcessingQueue(String name, Comparator<J> comparator) {
        this.name = name;
        this.comparator = comparator;
        this.jobs = new PriorityQueue<J>(comparator);
    }

    /** Returns the name of the queue. */
    public String getName() {
        return name;
    }

    /** Lets the queue accept jobs. */
    public synchronized void activate() {
        active = true;
    }

    /** Stops accepting jobs; the jobs already in the queue are still handed out. */
    public synchronized void stop() {
        active = false;
    }

    /**
     * Adds a job to the queue.
     *
     * @throws IllegalStateException if the queue is not active
     */
    public synchronized void enqueue(J job) {
        if (!active) {
            throw new IllegalStateException("processing queue " + name + " is not active");
        }
        jobs.add(job);
        notifyAll();
    }

    /**
     * Takes the first job out of the queue, waiting for one at most the given time.
     *
     * @param timeoutMillis the longest time to wait, in milliseconds
     * @return the job, or null if none came in time
     */
    public synchronized J poll(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (jobs.isEmpty() && left > 0L) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        J job = jobs.poll();
        if (job != null) {
            running++;
            long now = System.currentTimeMillis();
            if (lastDequeued >= 0L) {
                dequeuingTotal += now - lastDequeued;
                dequeuingIntervals++;
            }
            lastDequeued = now;
        }
        return job;
    }

    /** Tells the queue that a job taken out by {@link #poll(long)} has ended. */
    public synchronized void jobFinished() {
        running--;
    }

    /**
     * Removes the waiting job with the given id.
     *
     * @return the removed job, or null if no waiting job has that id
     */
    public synchronized J cancel(String id) {
        Iterator<J> it = jobs.iterator();
        while (it.hasNext()) {
            J job = it.next();
            if (job.getId().equals(id)) {
                it.remove();
                return job;
            }
        }
        return null;
    }

    /** Returns the waiting jobs in the order they will be taken out. */
    public synchronized Collection<J> getEnqueuedJobs() {
        return sortedJobs();
    }

    /** Returns the position of a waiting job (0 is next), or -1 if it is not waiting. */
    public synchronized int indexOf(Job job) {
        return sortedJobs().indexOf(job);
    }

    private List<J> sortedJobs() {
        List<J> list = new ArrayList<J>(jobs);
        list.sort(comparator);
        return list;
    }

    /** Returns the number of jobs waiting or being executed. */
    public synchronized int getActiveJobsTotal() {
        return jobs.size() + running;
    }

    /** Returns the average time between two jobs taken out, in milliseconds (0 before the second). */
    public synchronized double getAvgDequeuingInterval() {
        return dequeuingIntervals == 0L ? 0.0 : (double) dequeuingTotal / dequeuingIntervals;
    }
}
