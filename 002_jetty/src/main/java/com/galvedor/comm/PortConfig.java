package com.galvedor.comm;

/**
 * The configuration of one port of a web server.
 */
public class PortConfig {

    /** The configured port, 0 for one that the system picks. */
    public final int port;
    public final boolean isHTTPS;
    /** The address to bind to, null or empty for all interfaces. */
    public final String bind;
    /**
     * 0 until a connector binds. Volatile, since it is set and read on different threads.
     */
    private volatile int boundPort;

    public PortConfig(int port, boolean isHTTPS, String bind) {
        this.port = port;
        this.isHTTPS = isHTTPS;
        this.bind = bind;
    }

    /** Records the port that the connector bound. */
    public void setBoundPort(int boundPort) {
        this.boundPort = boundPort;
    }

    /** The bound port, else the configured one. */
    public int getLocalPort() {
        // Configured port 0 and bound 51234 gives 51234. Before binding, port 0 still gives 0.
        return boundPort > 0 ? boundPort : port;
    }
}
