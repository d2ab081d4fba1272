package com.galvedor.nio;

/**
 * The events of a WebSocket connection.
 */
public interface WebSocketCommListener {

    void onCommConnected(IWebSocketComm comm);

    /**
     * Only bytes[offset] up to offset + length are the message, not necessarily the whole array.
     */
    void onCommData(IWebSocketComm comm, byte[] bytes, int offset, int length);

    void onCommData(IWebSocketComm comm, String text);

    /** @param millis the round trip of a heartbeat */
    void onCommHeartBeat(IWebSocketComm comm, long millis);

    void onCommError(IWebSocketComm comm, Throwable cause);

    void onCommClosing(IWebSocketComm comm);

    /**
     * statusCode and reason are those of the WebSocket close.
     */
    void onCommClosed(IWebSocketComm comm, int statusCode, String reason);
}
