package org.bradetia.framework.events;

/**
 * Sent when the task asks for interaction.
 */
public class RequestEvent extends FrameworkEvent {

    /**
     * @param source the task the event is about
     */
    public RequestEvent(Object source) {
        super(source);
    }
}
