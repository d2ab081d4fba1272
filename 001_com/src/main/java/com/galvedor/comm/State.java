package com.galvedor.comm;

/**
 * The state of a connection.
 */
public enum State {
    /**
     * Reordering the constants changes their ordinal() and compareTo results.
     */
    UNINITIALIZED, CONNECTING, CONNECTED, OPEN, CLOSING, CLOSED
}
