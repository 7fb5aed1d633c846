package org.bradetia.framework.events;

/**
 * Sent when the task has failed.
 */
public class ErrorEvent extends FrameworkEvent {

    private final Throwable error;

    /**
     * @param source the task the event is about
     * @param error the cause of the failure
     */
    public ErrorEvent(Object source, Throwable error) {
        super(source);
        this.error = error;
    }

    /** Returns the cause of the failure. */
    public Throwable getError() {
        return error;
    }
}
