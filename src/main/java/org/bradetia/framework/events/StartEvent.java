package org.bradetia.framework.events;

/**
 * Sent when the task has started.
 */
public class StartEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public StartEvent(Object source) {
        super(source);
    }
}
