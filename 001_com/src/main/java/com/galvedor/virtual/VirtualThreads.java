package com.galvedor.virtual;

/**
 * Starts the platform's virtual threads.
 */
public final class VirtualThreads {

    private static final VirtualThreads instance = new VirtualThreads();

    private VirtualThreads() {}

    public static VirtualThreads getVirtualThreads() {
        return instance;
    }

    /** Starts a virtual thread with the name running the task. */
    public Thread startThread(Runnable task, String name) {
        // Starts at once. Virtual threads are always daemon threads.
        return Thread.ofVirtual().name(name).start(task);
    }
}
