package org.bradetia.process.jmx;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.bradetia.process.Job;

/**
 * Standard MBean for a {@link org.bradetia.process.ProcessingQueue}: it registers itself in an
 * MBean server and passes jobs on to the queue.
 */
public class ProcessingQueue<J extends Job> implements ProcessingQueueMBean {

    /** The JMX domain of the processing queue names. */
    private static final String DOMAIN = "org.bradetia.process";

    private final org.bradetia.process.ProcessingQueue<J> queue;

    /**
     * Registers a new MBean for the queue under {@link #getProcessingQueueName}.
     *
     * @throws IllegalStateException if the registration fails
     */
    public ProcessingQueue(MBeanServer server, org.bradetia.process.ProcessingQueue<J> queue) {
        this.queue = queue;
        try {
            server.registerMBean(this, getProcessingQueueName(queue));
        } catch (JMException e) {
            throw new IllegalStateException("cannot register processing queue " + queue.getName(), e);
        }
    }

    /** Returns the JMX name of the given queue. */
    public static ObjectName getProcessingQueueName(org.bradetia.process.ProcessingQueue<?> queue) throws JMException {
        return new ObjectName(DOMAIN, "name", ObjectName.quote(queue.getName()));
    }

    /** Adds a job to the queue. */
    public void enqueue(J job) {
        queue.enqueue(job);
    }
}
