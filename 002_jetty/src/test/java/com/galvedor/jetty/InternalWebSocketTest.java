package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.comm.PortConfig;
import com.galvedor.comm.State;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server endpoint, reached through IntegratedWebServer by a WebSocket client. */
class InternalWebSocketTest {

    @TempDir
    Path dir;

    private IntegratedWebServer server;
    private int port;
    private volatile boolean refuse;
    private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();

    /** Records the events of the server-side socket. */
    private final WebSocketCommListener listener = new WebSocketCommListener() {
        @Override public void onCommConnected(IWebSocketComm comm) { serverEvents.add(comm); }
        @Override public void onCommData(IWebSocketComm comm, byte[] bytes, int offset, int length) {
            serverEvents.add("binary " + new String(bytes, offset, length, StandardCharsets.UTF_8));
        }
        @Override public void onCommData(IWebSocketComm comm, String text) { serverEvents.add("text " + text); }
        @Override public void onCommHeartBeat(IWebSocketComm comm, long millis) { serverEvents.add("heartbeat"); }
        @Override public void onCommError(IWebSocketComm comm, Throwable cause) { serverEvents.add("error " + cause); }
        @Override public void onCommClosing(IWebSocketComm comm) { serverEvents.add("closing"); }
        @Override public void onCommClosed(IWebSocketComm comm, int statusCode, String reason) { serverEvents.add("closed " + statusCode); }
    };

    /** Records what the client receives. */
    private final WebSocket.Listener client = new WebSocket.Listener() {
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            clientEvents.add("text " + data);
            return WebSocket.Listener.super.onText(ws, data, last);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            clientEvents.add("binary " + StandardCharsets.UTF_8.decode(data));
            return WebSocket.Listener.super.onBinary(ws, data, last);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            clientEvents.add("close " + statusCode + " " + reason);
            return null;
        }
    };

    @BeforeEach
    void start() throws Exception {
        server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), TestSupport.webRoot(dir.resolve("root")).getPath());
        port = server.startWebServer(new TestSupport.Pages(), null, socket -> refuse ? null : listener, null,
            new PortConfig[] { new PortConfig(0, false, "127.0.0.1") }, null, null, false);
    }

    @AfterEach
    void stop() {
        server.stopWebServer(5000);
    }

    private WebSocket connect(String... subprotocols) {
        WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
        if (subprotocols.length > 0)
            builder.subprotocols(subprotocols[0], java.util.Arrays.copyOfRange(subprotocols, 1, subprotocols.length));
        return builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), client).join();
    }

    private Object next(BlockingQueue<?> events) throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void exchangesMessagesHeartbeatsAndTheClose() throws Exception {
        WebSocket ws = connect("iizi");
        InternalWebSocket socket = (InternalWebSocket) next(serverEvents);
        assertEquals("iizi", socket.getSubProtocol());
        assertFalse(socket.isCompressionSupported());
        assertEquals(State.OPEN, socket.getState());
        assertEquals("127.0.0.1", socket.getRemoteAddr());
        assertEquals(port, socket.getPort());
        assertEquals("127.0.0.1", socket.getDomain());
        assertSame(false, socket.getPortConfig().isHTTPS);

        ws.sendText("hi", true).join();
        assertEquals("text hi", next(serverEvents));
        ws.sendBinary(ByteBuffer.wrap("bytes".getBytes()), true).join();
        assertEquals("binary bytes", next(serverEvents));
        socket.send("to client");
        assertEquals("text to client", next(clientEvents));
        socket.send("raw".getBytes());
        assertEquals("binary raw", next(clientEvents));
        assertTrue(socket.sendHeartBeat());
        assertEquals("heartbeat", next(serverEvents), "the pong comes back");

        socket.close(4000, "bye");
        assertEquals("closing", next(serverEvents));
        assertEquals("close 4000 bye", next(clientEvents));
        assertEquals("closed 4000", next(serverEvents));
        assertFalse(socket.isConnected());
        assertEquals(State.CLOSED, socket.getState());
    }

    @Test
    void choosesTheCompressedSubprotocolAndRefusesOtherUpgrades() throws Exception {
        WebSocket ws = connect("iizic", "iizi");
        assertEquals("iizic", ws.getSubprotocol());
        assertTrue(((InternalWebSocket) next(serverEvents)).isCompressionSupported());
        assertThrows(CompletionException.class, () -> connect());
        assertThrows(CompletionException.class, () -> connect("other"));
        refuse = true;
        assertThrows(CompletionException.class, () -> connect("iizi"));
        assertNull(serverEvents.poll(), "no refused socket was connected");
    }
}
