/*
 * Runs one client WebSocket connection to a ws or wss endpoint on Jetty's WebSocketClient and
 * exposes it through IWebSocketComm. connect builds an HttpClient (proxy taken from the RunMode
 * configurator, TLS when secure), starts the WebSocketClient on it, registers with TransactionComm
 * to obtain the listener and then issues an asynchronous upgrade with the fixed subprotocol
 * "iizi". Jetty then calls the annotated handlers: open stores the session, notifies the listener
 * and starts a 15 s ping timer whose pongs are reported as round-trip milliseconds. The closing
 * and closed flags are shared by the send checks, the three close methods, the error and close
 * handlers, and each listener notification is gated on them. Every teardown path ends in
 * releaseClients. Any attachment must be set before connect, because connect passes it to
 * TransactionComm.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Frame;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket(autoDemand = true)
public class WebSocketClientEndPoint implements IWebSocketComm, Session.Listener.AutoDemanding {
    /**
     * Applied to the WebSocketClient in connect unless noTimeouts is requested.
     */
    private static final Duration idleTimeout = Duration.ofSeconds(60);
    private final String domain;
    private final int port;
    private final String path;
    private final boolean secure;
    private final boolean debug;
    private final String logPrefix;
    private final TransactionComm transactionComm;
    /**
     * Obtained from TransactionComm in connect and null before that; the handlers and close
     * callbacks call it without a null check, so they rely on connect having run.
     */
    private WebSocketCommListener listener;
    /**
     * Non-null from connect until releaseClients; connect refuses to run while it is set, and
     * releaseClients sets it back to null.
     */
    private HttpClient httpClient;
    private WebSocketClient webSocketClient;
    /**
     * Set by connect; a non-null value means an upgrade has been issued, which getState,
     * isConnecting and close(int, String) test.
     */
    private CompletableFuture<Session> connectFuture;
    /**
     * Set once by onWebSocketOpen; readers copy it into a local first, so the null check and the
     * later use see the same session.
     */
    private Session session;
    private Object attachment;
    /**
     * closing is set no later than closed on every path, so closed implies closing; both are read
     * in the send checks and in getState.
     */
    private boolean closing;
    private boolean closed;
    /**
     * Created and cleared only under the instance lock, in startHeartbeat and stopHeartbeat.
     */
    private Timer heartbeatTimer;
    private static ByteBuffer emptyBuffer;

    WebSocketClientEndPoint(String domain, int port, String path, boolean secure, boolean debug, TransactionComm transactionComm) {
        this.domain = domain;
        this.port = port;
        this.path = path;
        this.secure = secure;
        this.debug = debug;
        this.transactionComm = transactionComm;
        String address = "WebSocket " + (secure ? "wss" : "ws") + "://" + domain;
        if (secure && port != 443) {
            address = address + ":" + port;
        } else if (!secure && port != 80) {
            address = address + ":" + port;
        }

        this.logPrefix = address + path + ": ";
        if (debug) {
            ILog.INFO(this.getClass(), this.logPrefix + "CREATED");
        }

    }

    public boolean isCompressionSupported() {
        return true;
    }

    /**
     * While the connection is not closed this goes through close(), which stops the heartbeat and,
     * with no session, releases a pending connect's clients. Once it is closed, only the clients
     * are released.
     */
    public void dispose() {
        if (!this.closing) {
            close();
        } else if (!this.closed) {
            close();
        } else {
            releaseClients();
        }

    }

    public void open() throws IOException {
        connect(false);
    }

    /**
     * With noTimeouts every HttpClient timeout and the WebSocketClient stop timeout are set to
     * Long.MAX_VALUE; otherwise only the 60 s WebSocket idle timeout is set.
     */
    void connect(boolean noTimeouts) throws IOException {
        if (debug) {
            ILog.INFO(this.getClass(), logPrefix + "OPEN");
        }

        if (this.httpClient != null) {
            if (debug) {
                ILog.INFO(this.getClass(), logPrefix + "OPEN error: WebSocket client connection has already been opened once before");
            }

            throw new IOException("WebSocket client connection has already been opened once before");
        } else {
            String scheme;
            String httpScheme;
            int defaultPort;
            if (this.secure) {
                scheme = "wss://";
                httpScheme = "https://";
                defaultPort = 443;
            } else {
                scheme = "ws://";
                httpScheme = "http://";
                defaultPort = 80;
            }

            String portSuffix = port != defaultPort ? ":" + port : "";
            String authority = domain + portSuffix + path;
            String wsUrl = scheme + authority;
            // The http form exists only to give the proxy lookup a URL, since URL has no handler
            // for the ws schemes.
            String httpUrl = httpScheme + authority;
            URI uri;
            URL url;
            // A malformed destination makes URI.create or toURL throw; it is turned into an
            // IOException before any client is created.
            try {
                uri = URI.create(wsUrl);
                url = URI.create(httpUrl).toURL();
            } catch (Throwable e) {
                ILog.WARNING(this.getClass(), logPrefix + "OPEN error: Invalid destination URI: " + wsUrl, e);
                throw new IOException("Invalid destination URI: " + wsUrl, e);
            }

            this.httpClient = new HttpClient();
            Proxy proxy = RunMode.getWebServiceConfigurator().getProxy(url);
            // Only a proxy with an InetSocketAddress address is used; null or NO_PROXY leaves the
            // client connecting directly.
            if (proxy != null && !proxy.equals(Proxy.NO_PROXY) && proxy.address() instanceof InetSocketAddress address) {
                if (this.debug) {
                    ILog.INFO(this.getClass(), "Active proxy " + proxy);
                }

                HttpProxy httpProxy = new HttpProxy(address.getHostString(), address.getPort());
                ProxyConfiguration proxyConfiguration = this.httpClient.getProxyConfiguration();
                // The contains check keeps the same proxy from being added twice to the
                // configuration list.
                if (!proxyConfiguration.getProxies().contains(httpProxy)) {
                    proxyConfiguration.addProxy(httpProxy);
                }
            }

            if (secure) {
                // A default client-side TLS factory is set only for wss; plain ws needs none.
                SslContextFactory.Client client = new SslContextFactory.Client();
                httpClient.setSslContextFactory(client);
            }

            webSocketClient = new WebSocketClient(httpClient);
            // Lets Jetty split outgoing messages that exceed the frame size limit into several
            // frames.
            webSocketClient.setAutoFragment(true);
            if (noTimeouts) {
                ILog.WARNING(this.getClass(), logPrefix + "Using NO TIMEOUT's");
                httpClient.setAddressResolutionTimeout(Long.MAX_VALUE);
                httpClient.setConnectTimeout(Long.MAX_VALUE);
                httpClient.setIdleTimeout(Long.MAX_VALUE);
                httpClient.setDestinationIdleTimeout(Long.MAX_VALUE);
                webSocketClient.setStopTimeout(Long.MAX_VALUE);
            } else {
                webSocketClient.setIdleTimeout(idleTimeout);
            }

            // If start fails, releaseClients clears both client fields, so httpClient is null
            // again after the exception.
            try {
                webSocketClient.start();
            } catch (Exception e) {
                ILog.WARNING(this.getClass(), logPrefix + "OPEN error: Failed webSocketClient.start()", e);
                releaseClients();
                throw new IOException("Failed webSocketClient.start(" + wsUrl + ")", e);
            }

            ClientUpgradeRequest request = new ClientUpgradeRequest(uri);
            // The subprotocol is fixed; setSubProtocol accepts only this value and getSubProtocol
            // reports it once a session exists.
            request.setSubProtocols(new String[]{"iizi"});
            // The listener must exist before connect, because the open and error handlers may run
            // as soon as the upgrade completes.
            this.listener = this.transactionComm.setWebSocket(this, this.attachment);
            // This returns at once with a future; the outcome arrives through onWebSocketOpen,
            // onWebSocketError and onWebSocketClose on this endpoint.
            this.connectFuture = this.webSocketClient.connect(this, request);
        }
    }

    /**
     * The closed and closing flags take precedence over session state; an open session reports
     * OPEN, every other non-closed state with a connect already issued reports CONNECTING.
     */
    public State getState() {
        synchronized (this) {
            if (closed) {
                return State.CLOSED;
            }

            if (closing) {
                return State.CLOSING;
            }
        }

        // The flags are checked under the lock, but the session checks that follow read fields
        // without it.
        if (this.isConnecting()) {
            return State.CONNECTING;
        } else if (this.isConnected()) {
            return State.OPEN;
        } else {
            return this.connectFuture == null ? State.UNINITIALIZED : State.CONNECTING;
        }
    }

    /**
     * True once an upgrade has been issued and the connection is not closing or closed, while no
     * open session exists yet.
     */
    public boolean isConnecting() {
        Session session = this.session;
        return this.connectFuture != null && !this.closing && !this.closed && (session == null || !session.isOpen());
    }

    /**
     * True only with a session that is open while neither flag is set; the local copy keeps the
     * null check and isOpen on the same session.
     */
    public boolean isConnected() {
        Session session = this.session;
        return session != null && !this.closing && !this.closed && session.isOpen();
    }

    public boolean isClosing() {
        return this.closing;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Starts at most one timer, and none once closing or closed. It is a daemon Timer, so it does
     * not keep the JVM alive; the first ping goes out 15 s after open and then every 15 s at a
     * fixed rate.
     */
    private void startHeartbeat() {
        synchronized (this) {
            if (this.heartbeatTimer != null) {
                return;
            }

            if (this.closing || this.closed) {
                return;
            }

            if (this.debug) {
                ILog.INFO(this.getClass(), "Heartbeat timer started, interval @" + 15000L + " ms");
            }

            this.heartbeatTimer = new Timer(true);
            this.heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    heartbeatTick();
                }
            }, 15000L, 15000L);
        }
    }

    /**
     * A ping is sent only while isConnected holds. Every Throwable is caught because an exception
     * escaping a TimerTask ends the Timer thread and, with it, all later heartbeats.
     */
    private void heartbeatTick() {
        try {
            if (this.isConnected()) {
                this.sendHeartBeat();
            }
        } catch (Throwable e) {
            if (e instanceof IOException) {
                ILog.WARNING(this.getClass(), logPrefix + "Failed sending heartbeat: " + ILog.brief(e));
            } else {
                ILog.WARNING(this.getClass(), logPrefix + "Failed sending heartbeat", e);
            }
        }

    }

    /**
     * Each field is cleared before stop is called, so repeated or concurrent calls stop each
     * client at most once. The WebSocket client is stopped before the HttpClient it was built on;
     * that stop also stops the HttpClient and may call back here, so both fields are cleared first.
     */
    private void releaseClients() {
        // The heartbeat stops first, so no ping tick runs while the clients are being stopped.
        stopHeartbeat();
        WebSocketClient wsClient = webSocketClient;
        HttpClient client = httpClient;
        httpClient = null;
        if (wsClient != null) {
            webSocketClient = null;
            if (debug) {
                ILog.INFO(this.getClass(), "Cleanup webSocketClient");
            }

            try {
                wsClient.stop();
            } catch (Exception e) {
                ILog.SEVERE(this.getClass(), logPrefix + "Failed WebSocketClient stop()", e);
            }
        }

        if (client != null) {
            if (debug) {
                ILog.INFO(this.getClass(), "Cleanup httpClient");
            }

            try {
                client.stop();
            } catch (Exception e) {
                ILog.SEVERE(this.getClass(), logPrefix + "Failed HTTPClient stop()", e);
            }
        }

    }

    /**
     * The timer is taken and cleared under the lock, so only one caller cancels it. cancel and
     * purge run outside the lock; purge drops the cancelled task from the timer queue.
     */
    private void stopHeartbeat() {
        Timer timer;
        synchronized (this) {
            timer = this.heartbeatTimer;
            if (timer == null) {
                return;
            }

            this.heartbeatTimer = null;
        }

        if (this.debug) {
            ILog.INFO(this.getClass(), "Heartbeat timer stopped");
        }

        timer.cancel();
        timer.purge();
    }

    public void close() {
        // 1000 is the WebSocket normal-closure status code.
        close(1000, null);
    }

    /**
     * Without a session this sends nothing: it stops the heartbeat and the clients of a connect
     * that is still pending (a failed one releases them itself). The closing flag guards against
     * a second close handshake.
     */
    public void close(int code, String reason) {
        if (debug) {
            ILog.INFO(this.getClass(), "close(" + code + "," + reason + ")");
        }

        // The heartbeat is stopped even when the method returns early because a close is already
        // in progress.
        stopHeartbeat();
        Session session = this.session;
        if (session != null) {
            synchronized (this) {
                if (this.closing) {
                    return;
                }

                this.closing = true;
            }

            // On success the listener gets onCommClosed once, unless onWebSocketClose or
            // onWebSocketError already marked the connection closed. On failure it first gets
            // onCommError, then onCommClosed with the requested code. Both outcomes release the
            // clients.
            session.close(code, reason, Callback.from(() -> {
                if (debug) {
                    ILog.INFO(this.getClass(), logPrefix + "Connection closed successfully");
                }

                closing = true;
                if (!closed) {
                    closed = true;
                    listener.onCommClosed(this, code, reason);
                }

                releaseClients();
            }, (e) -> {
                if (debug) {
                    if (WSHelper.isIgnorableException(e)) {
                        ILog.INFO(this.getClass(), logPrefix + "Connection closed with error: " + e);
                    } else {
                        ILog.WARNING(this.getClass(), logPrefix + "Connection closed with error", e);
                    }
                }

                if (!closed) {
                    listener.onCommError(this, e);
                }

                if (!closed) {
                    closed = true;
                    listener.onCommClosed(this, code, reason);
                }

                releaseClients();
            }));
        } else if (connectFuture != null && !connectFuture.isDone()) {
            releaseClients();
        }
    }

    /**
     * With disconnect true, both flags are set and the connection is dropped with
     * Session.disconnect, without a close handshake. Otherwise a close handshake starts unless one
     * is already under way. No listener is notified and no client is released here, and every path
     * returns false.
     */
    public boolean close(boolean disconnect) {
        if (debug) {
            ILog.INFO(this.getClass(), "close(" + disconnect + ")");
        }

        Session session = this.session;
        if (session != null) {
            synchronized (this) {
                if (this.closed) {
                    return false;
                }

                if (disconnect) {
                    this.closing = true;
                    this.closed = true;
                } else {
                    if (this.closing) {
                        return false;
                    }

                    this.closing = true;
                }
            }

            if (disconnect) {
                session.disconnect();
                return false;
            } else {
                session.close();
                return false;
            }
        } else {
            return false;
        }
    }

    public void setSubProtocol(String protocol) throws IllegalStateException {
        // Any value other than "iizi" throws; a null protocol throws NullPointerException from
        // equals.
        if (!protocol.equals("iizi")) {
            throw new IllegalStateException("Cannot set subprotocol: it is fixed to 'iizi'");
        }
    }

    public String getSubProtocol() {
        // Reports the fixed subprotocol only once a session exists, and null before that.
        return this.session != null ? "iizi" : null;
    }

    public boolean areBinaryDataFramesSupported() {
        return true;
    }

    /**
     * The checks run in order: no session, closed, closing, then not open. ByteBuffer.wrap shares
     * the caller's array, so the array should stay unchanged until the send completes. The method
     * returns before the frame is written, and a send failure goes to onWebSocketError, which
     * closes the connection.
     */
    public void send(byte[] bytes) throws IOException {
        Session session = this.session;
        if (session == null) {
            throw new IOException("Not connected");
        } else if (this.closed) {
            throw new IOException("Connection closed");
        } else if (this.closing) {
            throw new IOException("Connection closing");
        } else if (!session.isOpen()) {
            throw new IOException("Connection is not open");
        } else {
            if (this.debug) {
                ILog.INFO(this.getClass(), logPrefix + "send binary data, size = " + bytes.length);
            }

            session.sendBinary(ByteBuffer.wrap(bytes), Callback.from(() -> {
                if (debug) {
                    ILog.INFO(this.getClass(), logPrefix + "binary data sent successfully, size = " + bytes.length);
                }

            }, (e) -> {
                if (WSHelper.isIgnorableException(e)) {
                    ILog.WARNING(this.getClass(), logPrefix + "SEND BINARY DATA ERROR, size = " + bytes.length + ": " + e);
                } else {
                    ILog.SEVERE(this.getClass(), logPrefix + "SEND BINARY DATA ERROR, size = " + bytes.length, e);
                }

                this.onWebSocketError(e);
            }));
        }
    }

    /**
     * Same checks as the binary send. The text is sent asynchronously, and a failure goes to
     * onWebSocketError, which ends the connection.
     */
    public void send(String text) throws IOException {
        Session session = this.session;
        if (session == null) {
            throw new IOException("Not connected");
        } else if (this.closed) {
            throw new IOException("Connection closed");
        } else if (this.closing) {
            throw new IOException("Connection closing");
        } else if (!session.isOpen()) {
            throw new IOException("Connection is not open");
        } else {
            if (this.debug) {
                ILog.INFO(this.getClass(), logPrefix + "send String data, size = " + text.length());
            }

            session.sendText(text, Callback.from(() -> {
                if (debug) {
                    ILog.INFO(this.getClass(), logPrefix + "String data sent successfully, size = " + text.length());
                }

            }, (e) -> {
                if (WSHelper.isIgnorableException(e)) {
                    ILog.WARNING(this.getClass(), logPrefix + "SEND STRING ERROR, size = " + text.length() + ": " + e);
                } else {
                    ILog.SEVERE(this.getClass(), logPrefix + "SEND STRING ERROR, size = " + text.length(), e);
                }

                this.onWebSocketError(e);
            }));
        }
    }

    /**
     * Same checks as send. It returns true as soon as the ping is handed to the session; a later
     * send failure goes to onWebSocketError.
     */
    public boolean sendHeartBeat() throws IOException {
        Session session = this.session;
        if (session == null) {
            throw new IOException("Not connected");
        } else if (this.closed) {
            throw new IOException("Connection closed");
        } else if (this.closing) {
            throw new IOException("Connection closing");
        } else if (!session.isOpen()) {
            throw new IOException("Connection is not open");
        } else {
            if (emptyBuffer == null) {
                emptyBuffer = ByteBuffer.wrap(new byte[0]);
            }

            if (this.debug) {
                ILog.INFO(this.getClass(), logPrefix + "Send heartbeat");
            }

            // The ping payload carries the send time so the pong can measure the round trip.
            session.sendPing(ByteBuffer.allocate(8).putLong(NanoTime.now()).flip(), Callback.from(() -> {
                if (debug) {
                    ILog.INFO(this.getClass(), logPrefix + "PING sent successfully");
                }

            }, (e) -> {
                if (WSHelper.isIgnorableException(e)) {
                    ILog.WARNING(this.getClass(), logPrefix + "PING send error: " + e);
                } else {
                    ILog.SEVERE(this.getClass(), logPrefix + "PING send error", e);
                }

                this.onWebSocketError(e);
            }));
            return true;
        }
    }

    public String getDomain() {
        return this.domain;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public String getRemoteAddr() {
        Session session = this.session;
        // Falls back to the configured domain when there is no session or the remote address is
        // not an InetSocketAddress.
        return session != null && session.getRemoteSocketAddress() instanceof InetSocketAddress address ? address.getAddress().getHostAddress() : this.domain;
    }

    public String getRemoteHost() {
        Session session = this.session;
        return session != null && session.getRemoteSocketAddress() instanceof InetSocketAddress address ? address.getAddress().getHostName() : this.domain;
    }

    public SocketAddress getSocketAddress() {
        Session session = this.session;
        return session != null ? session.getRemoteSocketAddress() : null;
    }

    public Object getAttachment() {
        return this.attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @OnWebSocketOpen
    public void onWebSocketOpen(Session session) {
        if (this.debug) {
            ILog.SEVERE(this.getClass(), this.logPrefix + "onOpen, session = " + session);
        }

        // The assertion expects one open per instance; the session is set before the listener is
        // told, so sends from onCommConnected pass the session check.
        assert this.session == null : "Session is already set";

        this.session = session;
        this.listener.onCommConnected(this);
        this.startHeartbeat();
    }

    /**
     * The listener always gets onCommError. onCommClosing and onCommClosed (code 1006, abnormal
     * closure) follow only if not already signalled, and a session still open is closed with 1006.
     */
    @OnWebSocketError
    public void onWebSocketError(Throwable e) {
        if (WSHelper.isIgnorableException(e)) {
            if (this.debug) {
                ILog.WARNING(this.getClass(), this.logPrefix + "connection closed - " + e);
            }
        } else if (ILog.isNetworkFailure(e)) {
            ILog.WARNING(this.getClass(), this.logPrefix + "onError: " + ILog.brief(e));
        } else {
            ILog.WARNING(this.getClass(), this.logPrefix + "onError", e);
        }

        this.listener.onCommError(this, e);
        if (!this.closing && !this.closed) {
            this.closing = true;
            this.listener.onCommClosing(this);
        }

        if (!this.closed) {
            this.closed = true;
            this.listener.onCommClosed(this, 1006, "Error: " + e.getMessage());
            Session session = this.session;
            if (session != null && session.isOpen()) {
                session.close(1006, null, Callback.NOOP);
            }
        }

        this.stopHeartbeat();
        // The error may come on a thread of the clients, whose stop would wait for that thread
        // forever: they are stopped on a thread of their own.
        VirtualThreads.getVirtualThreads().startThread(this::releaseClients, "Release " + logPrefix);
    }

    @OnWebSocketClose
    public void onWebSocketClose(int code, String reason) {
        if (this.debug) {
            ILog.INFO(this.getClass(), this.logPrefix + "onClose, code = " + code + ", reason = " + reason);
        }

        // onCommClosing is sent only if neither a CLOSE frame nor close() already set closing;
        // onCommClosed is sent only if no earlier path reported it.
        if (!this.closing && !this.closed) {
            this.listener.onCommClosing(this);
        }

        if (!this.closed) {
            this.listener.onCommClosed(this, code, reason);
        }

        this.closing = true;
        this.closed = true;
        // With a session, closing is now set, so close() only stops the heartbeat and then returns
        // at its closing check.
        this.close();
    }

    /**
     * Called from onWebSocketFrame for PONG frames. An 8-byte payload holds the NanoTime stamp
     * written by sendHeartBeat, and NanoTime.since gives the elapsed nanoseconds; for example,
     * 25,000,000 ns gives duration 25 ms. Payloads of any other size are ignored.
     */
    public void onWebSocketPong(ByteBuffer buffer) {
        if (buffer.remaining() != 8) {
            if (this.debug) {
                ILog.INFO(this.getClass(), this.logPrefix + "onPong, payload of " + buffer.remaining() + " bytes is not a heartbeat");
            }

        } else {
            long nanoTime = NanoTime.since(buffer.getLong());
            long duration = nanoTime / 1000000L;
            if (this.debug) {
                ILog.INFO(this.getClass(), this.logPrefix + "onPong, heartbeat duration = " + duration + " ms");
            }

            this.listener.onCommHeartBeat(this, duration);
        }
    }

    @OnWebSocketFrame
    public void onWebSocketFrame(Frame frame) {
        if (this.debug) {
            ILog.INFO(this.getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> " + frame);
        }

        switch (frame.getType()) {
            case CLOSE:
                // The first CLOSE frame marks the connection as closing and notifies
                // onCommClosing; onWebSocketClose then skips its own onCommClosing.
                synchronized (this) {
                    if (this.closing) {
                        return;
                    }

                    this.closing = true;
                }

                this.listener.onCommClosing(this);
                break;
            case PONG:
                if (!frame.hasPayload() || frame.getPayloadLength() != 8) {
                    if (this.debug) {
                        ILog.INFO(this.getClass(), this.logPrefix + "onWebSocketFrame: PONG payload of " + frame.getPayloadLength() + " bytes is not a heartbeat");
                    }

                    return;
                }

                // slice gives the pong handler its own position, so reading the long leaves the
                // frame's buffer untouched. Frame types other than CLOSE and PONG are ignored
                // here; data arrives through the message handlers.
                this.onWebSocketPong(frame.getPayload().slice());
        }

    }

    /**
     * Receives each complete text message and passes it to the listener unchanged.
     */
    @OnWebSocketMessage
    public void onWebSocketText(String text) {
        if (this.debug) {
            ILog.INFO(this.getClass(), this.logPrefix + "onWebSocketMessage: length = " + text.length() + ", string = " + text);
        }

        this.listener.onCommData(this, text);
    }

    /**
     * The bytes are copied into an array before callback.succeed(), which ends the handler's use
     * of the buffer. Any failure, including one thrown by the listener, fails the callback instead
     * of propagating.
     */
    @OnWebSocketMessage
    public void onWebSocketBinary(ByteBuffer buffer, Callback callback) {
        int remaining = buffer.remaining();

        try {
            byte[] bytes = new byte[remaining];
            buffer.get(bytes, 0, remaining);
            if (this.debug) {
                ILog.INFO(this.getClass(), this.logPrefix + "onWebSocketMessage: binary message length = " + remaining);
            }

            this.listener.onCommData(this, bytes, 0, remaining);
            callback.succeed();
        } catch (Throwable e) {
            if (WSHelper.isIgnorableException(e)) {
                ILog.WARNING(this.getClass(), this.logPrefix + "onWebSocketMessage: binary message failed: " + e);
            } else {
                ILog.SEVERE(this.getClass(), this.logPrefix + "onWebSocketMessage: binary message failed", e);
            }

            callback.fail(e);
        }

    }
}
