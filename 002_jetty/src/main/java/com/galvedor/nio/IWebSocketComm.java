package com.galvedor.nio;

import java.io.IOException;

/**
 * One end of a WebSocket connection.
 */
public interface IWebSocketComm {

    void send(byte[] bytes) throws IOException;

    void send(String text) throws IOException;

    /** Sends a ping; its pong comes back as {@link WebSocketCommListener#onCommHeartBeat}. */
    boolean sendHeartBeat() throws IOException;

    void close();

    /**
     * Unlike close(), this sends the given status code and reason.
     */
    void close(int statusCode, String reason);

    boolean isConnected();

    /** Whether the negotiated subprotocol carries compressed messages. */
    boolean isCompressionSupported();

    String getRemoteAddr();

    /**
     * An object the owner keeps on the connection. The interface never reads it.
     */
    Object getAttachment();

    void setAttachment(Object attachment);
}
