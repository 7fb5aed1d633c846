package org.bradetia.framework.events;

/**
 * Sent when the task has been stopped.
 */
public class StopEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public StopEvent(Object source) {
        super(source);
    }
}
