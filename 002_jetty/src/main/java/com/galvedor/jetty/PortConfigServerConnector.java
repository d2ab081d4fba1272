/*
 * A Jetty ServerConnector that keeps the PortConfig it was built with, so code holding only the
 * connector can read that configuration back through IServerConnector.
 */
package com.galvedor.jetty;

import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A server connector that carries the port configuration it was made for.
 */
class PortConfigServerConnector extends ServerConnector implements IServerConnector {

    /**
     * Set once in the constructor, and getPortConfig hands back this same reference.
     */
    private final PortConfig portConfig;

    PortConfigServerConnector(PortConfig portConfig, Server server, ConnectionFactory... factories) {
        super(server, factories);
        this.portConfig = portConfig;
    }

    @Override
    public PortConfig getPortConfig() {
        return portConfig;
    }
}
