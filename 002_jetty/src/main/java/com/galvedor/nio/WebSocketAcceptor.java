package com.galvedor.nio;

/**
 * Accepts the server-side sockets of a web server, provided by the caller.
 */
@FunctionalInterface
public interface WebSocketAcceptor {

    /**
     * @param socket a new socket, not yet connected
     * @return the listener of its events, or null to refuse it
     */
    WebSocketCommListener accept(IWebSocketComm socket);
}
