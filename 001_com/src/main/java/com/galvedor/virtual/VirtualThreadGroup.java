package com.galvedor.virtual;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A named group of threads: platform threads of its thread group, and virtual threads for the
 * tasks handed to its executor.
 */
public class VirtualThreadGroup {

    private final ThreadGroupType type;
    private final ThreadGroup threadGroup;
    private final ThreadFactory threadFactory;
    private final String name;

    public VirtualThreadGroup(ThreadGroupType type, String name) {
        this.type = type;
        this.name = name;
        this.threadGroup = new ThreadGroup(name);
        // Daemon threads named "name-0", "name-1" and so on. They do not keep the JVM running.
        this.threadFactory = Thread.ofPlatform().group(threadGroup).name(name + "-", 0).daemon(true).factory();
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    /** Always true: the platform's Java has virtual threads. */
    public boolean usesVirtualThreads() {
        return true;
    }

    /** An executor that runs each task on a new virtual thread of this group's name. */
    public ExecutorService newExecutorService() {
        // A new executor on each call, its threads named "name-WEB_SERVER-0" onward. Virtual
        // threads do not join threadGroup.
        return Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(name + "-" + type + "-", 0).factory());
    }
}
