package org.bradetia.process.jmx;

import javax.management.MBeanServerConnection;

/**
 * Client side of a processing queue: the connection to its MBean server and a proxy of its
 * {@link ProcessingQueueMBean}.
 */
public class ProcessingQueueClient {

    private final MBeanServerConnection server;
    private final ProcessingQueueMBean queue;

    /**
     * @param server the connection to the MBean server that holds the queue
     * @param queue a proxy of the queue's MBean
     */
    public ProcessingQueueClient(MBeanServerConnection server, ProcessingQueueMBean queue) {
        this.server = server;
        this.queue = queue;
    }
}
