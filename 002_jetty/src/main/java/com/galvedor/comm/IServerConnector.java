package com.galvedor.comm;

/**
 * A server connector that carries its port configuration.
 */
public interface IServerConnector {

    /**
     * The configuration of the port this connector serves.
     */
    PortConfig getPortConfig();
}
