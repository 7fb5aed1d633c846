package org.bradetia.framework.events;

/**
 * Sent when the task has finished.
 */
public class FinishedEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public FinishedEvent(Object source) {
        super(source);
    }
}
