package com.galvedor.virtual;

/**
 * The kinds of thread groups.
 */
public enum ThreadGroupType {
    /**
     * Its name is part of the names of VirtualThreadGroup's virtual threads.
     */
    WEB_SERVER
}
