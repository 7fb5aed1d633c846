package org.bradetia.framework.events;

/**
 * Sent when the task has paused.
 */
public class PauseEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public PauseEvent(Object source) {
        super(source);
    }
}
