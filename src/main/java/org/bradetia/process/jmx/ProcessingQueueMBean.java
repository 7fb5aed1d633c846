package org.bradetia.process.jmx;

/**
 * The management interface of a {@link ProcessingQueue}, through which clients reach the queue
 * by a JMX proxy.
 */
public interface ProcessingQueueMBean {
}
