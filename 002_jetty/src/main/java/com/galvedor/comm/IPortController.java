package com.galvedor.comm;

/**
 * Controls the connector of a port. The operations answer null on success, else why they failed;
 * with {@code execute} false they only check whether they could run.
 */
public interface IPortController {

    /** The states of a connector. */
    enum State { UNINITIALIZED, STARTING, STARTED, OPEN, CLOSED, STOPPING, STOPPED, FAILED }

    PortConfig getConfiguration();

    State getState();

    /**
     * With execute false nothing changes, and null means the operation could run.
     */
    String start(boolean execute);

    String open(boolean execute);

    String close(boolean execute);

    String stop(boolean execute);

    /** Restarts the port, e.g. reloading its identity. */
    void restart();

    void dispose();
}
