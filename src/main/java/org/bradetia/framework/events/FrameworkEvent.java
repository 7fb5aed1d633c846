package org.bradetia.framework.events;

import java.util.EventObject;

/**
 * Base of the events about a task (its source, usually a job) that a
 * {@link org.bradetia.framework.logic.FrameworkEventListener} receives.
 */
public abstract class FrameworkEvent extends EventObject {

    /**
     * @param source the task the event is about
     */
    protected FrameworkEvent(Object source) {
        super(source);
    }
}
