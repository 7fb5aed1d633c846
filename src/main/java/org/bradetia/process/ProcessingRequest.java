package org.bradetia.process;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

/**
 * A request for processing that a client submits, identified by a uuid.
 */
public abstract class ProcessingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uuid;
    private final Duration duration;

    /**
     * @param uuid the id of the request
     * @param duration the time the request is allowed to take
     */
    public ProcessingRequest(String uuid, Duration duration) {
        this.uuid = uuid;
        this.duration = duration;
    }

    /** Creates a request with a random uuid and no time limit. */
    public ProcessingRequest() {
        this(UUID.randomUUID().toString(), Duration.ZERO);
    }
}
