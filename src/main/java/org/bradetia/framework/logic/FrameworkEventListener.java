package org.bradetia.framework.logic;

import java.util.EventListener;

import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;

/**
 * Receives the events about the tasks of an application.
 */
public interface FrameworkEventListener extends EventListener {

    void taskStarted(StartEvent event);

    void taskPaused(PauseEvent event);

    void taskStopped(StopEvent event);

    void taskFinished(FinishedEvent event);

    void errorPending(ErrorEvent event);

    /** Asks for an interaction; returns the event with the answer. */
    RequestEvent interactionRequested(RequestEvent event);

    void progressChanged(ProgressEvent event);
}
