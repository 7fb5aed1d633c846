package org.bradetia.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A shared pool of daemon threads for short asynchronous tasks.
 */
public final class TaskThreadPool {

    private static TaskThreadPool instance;

    private final ExecutorService executor;

    private TaskThreadPool() {
        ThreadFactory daemons = runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        };
        executor = Executors.newCachedThreadPool(daemons);
    }

    /** The shared pool, created on first use. */
    public static synchronized TaskThreadPool getInstance() {
        if (instance == null) {
            instance = new TaskThreadPool();
        }
        return instance;
    }

    /** Runs the task on a pool thread. */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
