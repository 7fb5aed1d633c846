package org.bradetia.framework.events;

/**
 * Sent when the task has made progress.
 */
public class ProgressEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public ProgressEvent(Object source) {
        super(source);
    }
}
