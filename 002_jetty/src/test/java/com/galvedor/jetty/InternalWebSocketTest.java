/*
 * Starts an IntegratedWebServer on one loopback port before each test and stops it after. Its
 * acceptor returns a recording listener unless refuse is set. Events flow into two queues.
 * serverEvents first gets the accepted socket, then text lines for its data, heartbeats and close,
 * while clientEvents gets what the JDK WebSocket client receives. Each wait is a five-second poll,
 * so a missing event shows as a null mismatch rather than a hang. The last two tests drive the
 * platform's client classes against the same server and read their events from a ClientEvents
 * queue.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server endpoint, reached through IntegratedWebServer by a WebSocket client, and the platform's client. */
class InternalWebSocketTest {

    @TempDir
    Path dir;

    private IntegratedWebServer server;
    private int port;
    /**
     * Volatile because the acceptor lambda reads it during upgrades while the test thread sets it.
     */
    private volatile boolean refuse;
    private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();

    /** Records the events of the server-side socket. */
    private final WebSocketCommListener listener = new WebSocketCommListener() {
        // The socket object itself is queued, so a test can take it and drive the server side
        // directly.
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
            // The default implementation requests the next message; without that call the client
            // would receive nothing more.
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
            // Returning null lets the close complete at once.
            return null;
        }
    };

    @BeforeEach
    void start() throws Exception {
        server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), TestSupport.webRoot(dir.resolve("root")).getPath());
        // While refuse is set the acceptor returns null, which WebSocketMapper answers with a 403.
        port = server.startWebServer(new TestSupport.Pages(), null, socket -> refuse ? null : listener, null,
            new PortConfig[] { new PortConfig(0, false, "127.0.0.1") }, null, null, false);
    }

    @AfterEach
    void stop() {
        server.stopWebServer(5000);
    }

    private WebSocket connect(String... subprotocols) {
        WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
        // subprotocols takes the first, most preferred one apart from the rest, so the order given
        // here is the order of the offer.
        if (subprotocols.length > 0)
            builder.subprotocols(subprotocols[0], java.util.Arrays.copyOfRange(subprotocols, 1, subprotocols.length));
        // join blocks until the handshake ends; a refused upgrade surfaces as a
        // CompletionException.
        return builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), client).join();
    }

    private Object next(BlockingQueue<?> events) throws InterruptedException {
        // Returns null when no event arrives within five seconds.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void exchangesMessagesHeartbeatsAndTheClose() throws Exception {
        WebSocket ws = connect("iizi");
        // The first server event is the socket itself, queued by onCommConnected.
        InternalWebSocket socket = (InternalWebSocket) next(serverEvents);
        assertEquals("iizi", socket.getSubProtocol());
        assertFalse(socket.isCompressionSupported());
        assertEquals(State.OPEN, socket.getState());
        assertEquals("127.0.0.1", socket.getRemoteAddr());
        // getPort matches the server's bound port, not the client's remote port.
        assertEquals(port, socket.getPort());
        assertEquals("127.0.0.1", socket.getDomain());
        // Both sides box to the same cached Boolean.FALSE, so assertSame passes exactly when
        // isHTTPS is false.
        assertSame(false, socket.getPortConfig().isHTTPS);

        ws.sendText("hi", true).join();
        assertEquals("text hi", next(serverEvents));
        ws.sendBinary(ByteBuffer.wrap("bytes".getBytes()), true).join();
        assertEquals("binary bytes", next(serverEvents));
        socket.send("to client");
        assertEquals("text to client", next(clientEvents));
        socket.send("raw".getBytes());
        assertEquals("binary raw", next(clientEvents));
        // The pong of this ping comes back through the listener as the "heartbeat" event.
        assertTrue(socket.sendHeartBeat());
        assertEquals("heartbeat", next(serverEvents), "the pong comes back");

        // 4000 is an application close code. The server first sees closing, then the client gets
        // the code and reason, and only then does the server see closed with 4000.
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
        // No subprotocol, an unknown one, and a refused acceptor each fail the handshake with a
        // 403, so join throws.
        assertThrows(CompletionException.class, () -> connect());
        assertThrows(CompletionException.class, () -> connect("other"));
        refuse = true;
        assertThrows(CompletionException.class, () -> connect("iizi"));
        assertNull(serverEvents.poll(), "no refused socket was connected");
    }

    /** Records the events of the platform's client instance and of its transaction comm. */
    static class ClientEvents implements IClientInstanceListener, TransactionCommListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override public boolean shouldLog(int level) { return false; }
        /**
         * Both connected callbacks add the same "connected" event, so one object serves as either
         * listener and the tests read one queue.
         */
        @Override public void onCommConnected(TransactionComm comm, ClientProps clientProps) { events.add("connected"); }
        @Override public void onCommConnected(TransactionComm comm) { events.add("connected"); }
        @Override public void updateStates(TransactionComm comm) {}
        @Override public void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedSize) {}
        @Override public void onCommHeartBeat(TransactionComm comm, long millis) {}
        @Override public void onCommTimeout(TransactionComm comm, boolean transactionInProcess) {}
        @Override public void onCommError(TransactionComm comm, Throwable cause) {}
        @Override public void onCommClosing(TransactionComm comm) {}
        @Override public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) { events.add("closed " + closeCode); }
        /**
         * Records the code, id and bytes as text, for example "data 5 id abc".
         */
        @Override public void onBinaryData(int msgCode, String id, byte[] bytes) { events.add("data " + msgCode + " " + id + " " + new String(bytes)); }

        @Override
        public boolean processTransaction(int code, ReadTransaction transaction) {
            // The event carries the code and the string read from the transaction, for example
            // "transaction 20 for the host".
            events.add("transaction " + code + " " + transaction.readString());
            return true;
        }
    }

    @Test
    void clientInstanceHandsEachNestedTransactionOn() throws Exception {
        ClientEvents events = new ClientEvents();
        JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(new PropFactory(0), "127.0.0.1", port, false, "/ws", false, events);
        client.connect();
        InternalWebSocket socket = (InternalWebSocket) next(serverEvents);
        assertEquals("connected", next(events.events));
        SendTransaction other = new SendTransaction(), data = new SendTransaction(), message = new SendTransaction();
        other.appendByte(20);
        other.appendString("for the host");
        data.appendByte(11);
        data.appendLong(3);
        data.appendUnsigned(5);
        data.appendString("id");
        data.append("abc".getBytes());
        message.appendByte(0); // not compressed
        // Each nested transaction goes in as its unsigned length followed by its bytes. The client
        // hands code 20 to processTransaction and the code-11 one to onBinaryData with 5, "id" and
        // "abc".
        for (SendTransaction nested: new SendTransaction[] { other, data }) {
            message.appendUnsigned(nested.toByteArray().length);
            message.append(nested.toByteArray());
        }
        socket.send(message.toByteArray());
        assertEquals("transaction 20 for the host", next(events.events));
        assertEquals("data 5 id abc", next(events.events));
        client.dispose();
    }

    /** The names of the live threads of the WebSocket clients. */
    private static Set<String> clientThreads() {
        // Threads whose names start with "WebSocket@" are counted as the clients' threads.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName).filter(n -> n.startsWith("WebSocket@")).collect(Collectors.toSet());
    }

    @Test
    void clientEndPointIsOpenWhenConnectedAndReleasesItsClientsWhenAConnectDoesNotOpen() throws Exception {
        ClientEvents events = new ClientEvents();
        // The endpoint reports through this TransactionComm, whose listener is events.
        WebSocketClientEndPoint endPoint = new WebSocketClientEndPoint("127.0.0.1", port, "/ws", false, false, new TransactionComm(events, 0, 0, 0, false));
        endPoint.connect(false);
        assertEquals("connected", next(events.events));
        assertEquals(State.OPEN, endPoint.getState());
        endPoint.dispose();
        // dispose closes an open endpoint with the normal code 1000.
        assertEquals("closed 1000", next(events.events));

        // This socket accepts TCP but never answers the upgrade, so the connect stays pending.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(new PropFactory(0), "127.0.0.1", silent.getLocalPort(), false, "/ws", false, events);
            client.connect();
            assertNull(events.events.poll(200, TimeUnit.MILLISECONDS), "the upgrade is not answered");
            client.dispose();
            // Disposing during the pending connect still reports a close, whatever its code.
            assertTrue(String.valueOf(next(events.events)).startsWith("closed "), "the pending connect ended");
        }

        Set<String> before = clientThreads();
        // Nothing listens on this free port, so the connect is refused and reported as 1006, the
        // abnormal-close code.
        new JettyClientWebSocketInstance(new PropFactory(0), "127.0.0.1", TestSupport.freePort(), false, "/ws", false, events).connect();
        assertEquals("closed 1006", next(events.events), "refused");
        // Waits up to about two seconds (100 × 20 ms) for the threads created by the refused
        // connect to end.
        for (int i = 0; i < 100 && !before.containsAll(clientThreads()); i++) Thread.sleep(20);
        assertTrue(before.containsAll(clientThreads()), "the refused connect's client threads end");
    }
}
