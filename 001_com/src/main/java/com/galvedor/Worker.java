package com.galvedor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the tasks posted to it one after the other, in the order posted, on the thread that calls
 * {@link #process()}.
 */
public class Worker {

    private final SessionInfo sessionInfo;
    /**
     * Unbounded, so post never blocks.
     */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean verbose;

    public Worker(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void post(Runnable task) {
        tasks.add(task);
    }

    /** Runs the posted tasks until the thread is interrupted; a failing task is logged. */
    public void process() {
        try {
            while (true) {
                // Blocks while there are no tasks. An interrupt during the wait ends the loop.
                Runnable task = tasks.take();
                if (verbose) System.err.println("Worker " + SessionInfo.getConnectionIDString(sessionInfo) + " runs " + task);
                try {
                    task.run();
                } catch (RuntimeException x) {
                    ILog.SEVERE(getClass(), "Task failed in worker of {}", SessionInfo.getConnectionIDString(sessionInfo), x);
                }
            }
        } catch (InterruptedException x) {
            // Sets the interrupt flag again so that the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
