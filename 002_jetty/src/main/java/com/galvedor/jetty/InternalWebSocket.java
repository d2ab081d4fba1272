/*
 * Adapts one Jetty WebSocket session to the program's IWebSocketComm contract, forwarding Jetty's
 * open, data, ping/pong, close and error events to a WebSocketCommListener and turning its send
 * and close calls into asynchronous Jetty sends. The listener must be set before the session
 * opens, since every event handler calls it without a null check. The state is held in the session
 * reference and the closed, closing, opened and closeNotified flags, and getState and the
 * is-methods derive their answers from them. Send, ping and close callbacks that fail all route
 * into onWebSocketError, so one failure path notifies the listener and then shuts the socket.
 * Heartbeats carry a timestamp in a ping that the pong handler turns into a round-trip time.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.State;
import com.galvedor.comm.session.SessionMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * AutoDemanding lets Jetty request the next frame itself once each handler returns, so no handler
 * here calls demand.
 */
public class InternalWebSocket implements IWebSocketComm, Session.Listener, Session.Listener.AutoDemanding {
   /**
    * Read once at class load; when false, most INFO logging and some warnings are skipped
    * entirely.
    */
   private static final boolean debugEnabled = "true".equals(System.getProperty("iizi.InternalWebSocket-debug"));
   private WebSocketCommListener listener;
   private final String subProtocol;
   private boolean compressionSupported;
   /**
    * Set once in onWebSocketOpen and read without locking by many threads, so it is volatile; null
    * means the upgrade has not completed.
    */
   private volatile Session session;
   private volatile boolean closed;
   private volatile boolean closing;
   /**
    * Set only by open(); it separates CONNECTING from UNINITIALIZED while no session exists yet.
    */
   private boolean opened;
   /**
    * Guards onCommClosed so the listener hears of a close at most once, whether through
    * onWebSocketClose or markClosed.
    */
   private boolean closeNotified;
   private final String remoteAddr;
   private final String remoteHost;
   private final String domain;
   private final int port;
   private final boolean secure;
   private final PortConfig portConfig;
   private final SocketAddress socketAddress;
   private Object attachment;

   InternalWebSocket(String subProtocol, SocketAddress socketAddress, String remoteAddr, String remoteHost, String domain, int port, boolean secure, PortConfig portConfig) {
      this.subProtocol = subProtocol;
      this.socketAddress = socketAddress;
      this.remoteAddr = remoteAddr;
      this.remoteHost = remoteHost;
      this.domain = domain;
      this.port = port;
      this.secure = secure;
      this.portConfig = portConfig;
   }

   /**
    * Builds an address only from a numeric IP literal, with no name lookup; a host name, a
    * malformed string or null throws a RuntimeException and yields null, which getSocketAddress
    * treats as unknown.
    */
   static SocketAddress toSocketAddress(String host, int port) {
      try {
         return new InetSocketAddress(InetAddress.ofLiteral(host), port);
      } catch (RuntimeException e) {
         return null;
      }
   }

   public void open() throws IOException {
      this.opened = true;
   }

   /**
    * Checks run in priority order: closed beats closing, and both beat the session. For example, a
    * session that exists but reports isOpen false, with neither flag set, yields CONNECTED, while
    * an opened socket without a session yields CONNECTING.
    */
   public State getState() {
      if (this.closed) {
         return State.CLOSED;
      } else if (this.closing) {
         return State.CLOSING;
      } else {
         Session s = this.session;
         if (s == null) {
            return this.opened ? State.CONNECTING : State.UNINITIALIZED;
         } else {
            return s.isOpen() ? State.OPEN : State.CONNECTED;
         }
      }
   }

   public String getDomain() {
      return this.domain;
   }

   public int getPort() {
      return this.port;
   }

   public PortConfig getPortConfig() {
      return this.portConfig;
   }

   public boolean isSecure() {
      return this.secure;
   }

   public void setListener(WebSocketCommListener listener) {
      this.listener = listener;
   }

   /**
    * Rejects an open after a close, stores the session under the lock, sets the compression flag
    * and idle timeout, then reports the connection to the listener.
    */
   public void onWebSocketOpen(Session session) {
      if (this.closed) {
         throw new InternalError("WebSocket already closed upon onWebSocketOpen call");
      } else {
         synchronized(this) {
            assert this.session == null : "Session alread set";

            this.session = session;
         }

         String negotiatedSubProto = this.getSubProtocol();
         // Compression is flagged only when the sub-protocol given to the constructor is exactly
         // "iizic"; any other value turns it off.
         this.compressionSupported = negotiatedSubProto.equals("iizic");
         // The link idle timeout comes from the session manager, so Jetty closes quiet links on
         // the program-wide setting.
         session.setIdleTimeout(Duration.ofMillis(SessionMgr.getInstance().getLinkIdleTimeout()));
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "onWebSocketOpen @" + Utilities.formatCurrentDate() + " --> ProtocolVersion = " + session.getProtocolVersion() + ", SubProtocol = " + negotiatedSubProto + ", Extensions = " + session.getUpgradeRequest().getExtensions() + ", IdleTimeout = " + session.getIdleTimeout() + ", MaxBinaryMessageSize = " + session.getMaxBinaryMessageSize() + ", MaxFrameSize = " + session.getMaxFrameSize() + ", MaxOutgoingFrames = " + session.getMaxOutgoingFrames() + ", MaxTextMessageSize = " + session.getMaxTextMessageSize() + ", OutputBufferSize = " + session.getOutputBufferSize() + ", InputBufferSize = " + session.getInputBufferSize() + ", isAutoFragment = " + session.isAutoFragment() + ", RemoteSocketAddress = " + session.getRemoteSocketAddress() + ", LocalSocketAddress = " + session.getLocalSocketAddress() + ", isIIZICompressionProtocolSupported = " + this.compressionSupported);
         }

         this.listener.onCommConnected(this);
      }
   }

   /**
    * The payload is copied into an array before the callback completes, because completing it
    * tells Jetty the buffer is consumed. Data arriving after close is dropped but still
    * acknowledged with succeed; only an exception from the copy or the listener fails the
    * callback.
    */
   public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
      try {
         assert this.session != null : "Session not set";

         byte[] bytes = Utilities.asByteArray(payload);
         int length = bytes.length;
         if (!this.closed) {
            if (debugEnabled) {
               ILog.INFO(this.getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + length);
            }

            this.listener.onCommData(this, bytes, 0, length);
         } else if (debugEnabled) {
            ILog.WARNING(this.getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + length + " --> Ignored because WebSocket is closed");
         }
      } catch (Throwable t) {
         callback.fail(t);
         return;
      }

      callback.succeed();
   }

   /**
    * Unlike the binary path, the warning for text ignored after close is logged even when
    * debugging is off.
    */
   public void onWebSocketText(String message) {
      assert this.session != null : "Session not set";

      if (!this.closed) {
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + message.length());
         }

         this.listener.onCommData(this, message);
      } else {
         ILog.WARNING(this.getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + message.length() + " --> Ignored because WebSocket is closed");
      }

   }

   /**
    * Only the first close event reaches the listener. closeNotified is set as well so that a later
    * markClosed call stays silent.
    */
   public void onWebSocketClose(int statusCode, String reason) {
      if (debugEnabled) {
         ILog.INFO(this.getClass(), "onWebSocketClose @" + Utilities.formatCurrentDate() + " --> Code = " + statusCode + ", Reason = " + reason);
      }

      assert this.session != null : "Session not set";

      synchronized(this) {
         if (this.closed) {
            return;
         }

         this.closed = true;
         this.closeNotified = true;
      }

      this.listener.onCommClosed(this, statusCode, reason);
   }

   /**
    * When already closed, it only forces a disconnect of any session, with no listener call.
    * Otherwise it notifies onCommError, starts a graceful close, then reports the close with code
    * 1006 through markClosed.
    */
   public void onWebSocketError(Throwable cause) {
      if (debugEnabled) {
         ILog.INFO(this.getClass(), "onWebSocketError @" + Utilities.formatCurrentDate() + " --> Error = " + cause, cause);
      }

      boolean alreadyClosed;
      synchronized(this) {
         alreadyClosed = this.closed;
      }

      if (alreadyClosed) {
         Session s = this.session;
         if (s != null) {
            s.disconnect();
         }

         return;
      }

      this.listener.onCommError(this, cause);
      this.close();
      this.markClosed(1006, "Error: " + cause.getMessage());
   }

   /**
    * Shares the once-only rule with onWebSocketClose via closeNotified. It also marks the socket
    * closed, so a later onWebSocketClose returns early.
    */
   private void markClosed(int statusCode, String reason) {
      synchronized(this) {
         if (this.closeNotified) {
            return;
         }

         this.closeNotified = true;
         this.closed = true;
      }

      this.listener.onCommClosed(this, statusCode, reason);
   }

   /**
    * Replies with a pong echoing the same payload buffer, unless the session is missing, closing
    * or closed. Those cases are only logged and no pong is sent.
    */
   public void onWebSocketPing(ByteBuffer payload) {
      int length = payload.remaining();
      Session s = this.session;
      if (s == null) {
         ILog.WARNING(this.getClass(), "onWebSocketFrame: PING message length = " + length + ": cannot send PONG, session is (closed) null");
      } else if (this.closing) {
         ILog.WARNING(this.getClass(), "onWebSocketFrame: PING message length = " + length + ": cannot send PONG, session is closing");
      } else if (this.closed) {
         ILog.WARNING(this.getClass(), "onWebSocketFrame: PING message length = " + length + ": cannot send PONG, session is closed");
      } else {
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " --> ASYNC");
         }

         // The reply is asynchronous; a failed pong goes through onWebSocketError like any other
         // send failure.
         s.sendPong(payload, Callback.from(() -> {
            if (debugEnabled) {
               ILog.INFO(this.getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " <-- COMPLETED ASYNC");
            }

         }, (cause) -> {
            if (WSHelper.isIgnorableException(cause)) {
               ILog.FINE(this.getClass(), "Failed websocket send PONG frame: " + cause);
            } else {
               ILog.SEVERE(this.getClass(), "Failed websocket send PONG frame", cause);
            }

            this.onWebSocketError(cause);
         }));
      }

   }

   public void onWebSocketPong(ByteBuffer payload) {
      int length = payload.remaining();
      long heartBeat = 0L;
      // A hex timestamp from sendHeartBeat is at most 16 characters, so only payloads of 1 to 31
      // bytes are parsed; empty or longer payloads skip straight to the warning.
      if (length > 0 && length < 32) {
         byte[] bytes = new byte[length];
         payload.get(bytes);

         try {
            // The payload echoes the hex-encoded nano time sent by sendHeartBeat, unsigned as written
            long nanoSeconds = Long.parseUnsignedLong(new String(bytes, StandardCharsets.ISO_8859_1), 16);
            // Elapsed nanoseconds divided down to whole milliseconds, truncating: 2,750,000 ns
            // gives 2 ms.
            heartBeat = NanoTime.since(nanoSeconds) / 1000000L;
            if (debugEnabled) {
               ILog.INFO(this.getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG, HeartBeatTime = " + heartBeat + " ms");
            }

            this.listener.onCommHeartBeat(this, heartBeat);
            // Returning here skips the invalid-data warning below. A payload that is not hex falls
            // through to it, and the listener gets no heartbeat.
            return;
         } catch (NumberFormatException ignored) {
         }
      }

      if (debugEnabled) {
         ILog.WARNING(this.getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG frame received with invalid data: length = " + length);
      }

   }

   /**
    * Synchronized so the three fields are read as one consistent snapshot against the close
    * methods, which change the flags under the same lock.
    */
   public synchronized boolean isConnecting() {
      return this.session == null && !this.closed && !this.closing;
   }

   public synchronized boolean isConnected() {
      Session s = this.session;
      return s != null && !this.closed && !this.closing && s.isOpen();
   }

   public synchronized boolean isClosing() {
      return this.closing;
   }

   /**
    * Also true when Jetty's session has already closed but no close event has set the flag yet.
    */
   public synchronized boolean isClosed() {
      Session s = this.session;
      return this.closed || s != null && !s.isOpen();
   }

   /**
    * Status 0 makes close(int, String) use Jetty's plain close without a custom code or reason.
    */
   public void close() {
      this.close(0, null);
   }

   /**
    * The flags are claimed under the lock so only one caller proceeds to the listener and Jetty.
    * Without a session, the socket is just marked closed with no listener call; a second call
    * while closing returns at once.
    */
   public void close(int statusCode, String reason) {
      if (debugEnabled) {
         ILog.INFO(this.getClass(), "close @" + Utilities.formatCurrentDate() + " --> Reason = " + reason + ", Thread = " + Thread.currentThread());
      }

      Session s = this.session;
      synchronized(this) {
         if (this.closed) {
            return;
         }

         if (s == null) {
            this.closed = true;
            return;
         }

         if (this.closing) {
            return;
         }

         this.closing = true;
      }

      this.listener.onCommClosing(this);

      try {
         if (statusCode == 0) {
            s.close();
         } else {
            String msg;
            if (reason == null) {
               msg = "Close";
            } else {
               msg = reason;
               int len = reason.length();
               // Reasons longer than 120 characters are cut to their first 120; a 200-character
               // reason is sent as its first 120.
               if (len > 120) {
                  ILog.WARNING(this.getClass(), "close(" + statusCode + ",reason=" + reason + "): Close msg len = " + len + ", long message truncated to 120 characters");
                  msg = reason.substring(0, 120);
               }
            }

            String closeMsg = msg;
            s.close(statusCode, msg, Callback.from(() -> {
            }, (failure) -> {
               if (WSHelper.isIgnorableException(failure)) {
                  ILog.FINE(this.getClass(), "Failed websocket send CLOSE, reason = " + closeMsg + ": " + failure);
               } else {
                  ILog.SEVERE(this.getClass(), "Failed websocket send CLOSE, reason = " + closeMsg + ": " + failure);
               }

               this.onWebSocketError(failure);
            }));
         }
      } catch (Exception e) {
         // A synchronous failure of Jetty's close is not retried: the socket is marked closed and
         // the connection dropped.
         this.closed = true;
         ILog.SEVERE(this.getClass(), "Failed session close, disconnecting", e);
         s.disconnect();
      }

   }

   /**
    * Returns false only when already closed. With rightNow the flag is set before Jetty is
    * touched, so handlers running meanwhile see a closed socket; the listener is not notified on
    * this path.
    */
   public boolean close(boolean rightNow) {
      if (debugEnabled) {
         ILog.INFO(this.getClass(), "close @" + Utilities.formatCurrentDate() + " --> RightNow = " + rightNow);
      }

      synchronized(this) {
         if (this.closed) {
            return false;
         }

         if (rightNow) {
            this.closed = true;
         }
      }

      if (!rightNow) {
         this.close();
         return true;
      } else {
         Session s = this.session;
         if (s != null) {
            s.close();
            s.disconnect();
         }

         return true;
      }
   }

   /**
    * The sub-protocol is fixed at construction, so every call is rejected.
    */
   public void setSubProtocol(String subProtocol) throws IllegalStateException {
      throw new IllegalStateException("Already set!");
   }

   public String getSubProtocol() {
      return this.subProtocol;
   }

   public boolean areBinaryDataFramesSupported() {
      return true;
   }

   /**
    * A missing session gives IOException, a session that is not connected gives EOFException. The
    * send itself is asynchronous, and its later failure is handled in onWebSocketError rather than
    * thrown here.
    */
   public void send(byte[] bytes) throws IOException {
      Session s = this.session;
      if (s == null) {
         throw new IOException("Not connected");
      } else {
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + bytes.length + " --> ASYNC BEGIN");
         }

         if (this.isConnected()) {
            try {
               s.sendBinary(ByteBuffer.wrap(bytes), Callback.from(() -> {
                  if (debugEnabled) {
                     ILog.INFO(this.getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + bytes.length + " --> ASYNC SUCESSS");
                  }

               }, (failure) -> {
                  if (WSHelper.isIgnorableException(failure)) {
                     ILog.FINE(this.getClass(), "Failed websocket send Binary data, size = " + bytes.length + ": " + failure);
                  } else {
                     ILog.SEVERE(this.getClass(), "Failed websocket send Binary data, size = " + bytes.length, failure);
                  }

                  this.onWebSocketError(failure);
               }));
            } catch (IllegalStateException e) {
               if (!this.closed && !this.closing) {
                  this.close(true);
                  EOFException eof = new EOFException("Send failure: " + e.getMessage());
                  eof.initCause(e);
                  throw eof;
               }
            }

         } else {
            throw new EOFException("Session is closed");
         }
      }
   }

   public void send(String text) throws IOException {
      Session s = this.session;
      if (s == null) {
         throw new IOException("Not connected");
      } else {
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + text.length() + " --> ASYNC BEGIN");
         }

         if (this.isConnected()) {
            try {
               s.sendText(text, Callback.from(() -> {
                  if (debugEnabled) {
                     ILog.INFO(this.getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + text.length() + " --> ASYNC SUCCESS");
                  }

               }, (failure) -> {
                  if (WSHelper.isIgnorableException(failure)) {
                     ILog.FINE(this.getClass(), "Failed websocket send Text data, size = " + text.length() + ": " + failure);
                  } else {
                     ILog.SEVERE(this.getClass(), "Failed websocket send Text data, size = " + text.length(), failure);
                  }

                  this.onWebSocketError(failure);
               }));
            } catch (IllegalStateException e) {
               // Same handling as the binary send, except the EOFException carries only the
               // message, not the cause.
               if (!this.closed && !this.closing) {
                  this.close(true);
                  throw new EOFException("Send failure: " + e.getMessage());
               }
            }

         } else {
            throw new EOFException("Session is closed");
         }
      }
   }

   /**
    * Returns false without sending when there is no connected session. True means only that the
    * ping was queued, not that it arrived.
    */
   public boolean sendHeartBeat() throws IOException {
      Session s = this.session;
      if (s == null) {
         return false;
      } else if (!this.isConnected()) {
         return false;
      } else {
         if (debugEnabled) {
            ILog.INFO(this.getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC BEGIN");
         }

         try {
            // The ping carries the current nano time in hex so the pong can measure the round trip
            s.sendPing(ByteBuffer.wrap(Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.ISO_8859_1)), Callback.from(() -> {
               if (debugEnabled) {
                  ILog.INFO(this.getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC SUCCESS");
               }

            }, (failure) -> {
               if (WSHelper.isIgnorableException(failure)) {
                  ILog.FINE(this.getClass(), "Failed websocket send Heartbeat PING: " + failure);
               } else {
                  ILog.SEVERE(this.getClass(), "Failed websocket send Heartbeat PING", failure);
               }

               this.onWebSocketError(failure);
            }));
            return true;
         } catch (IllegalStateException e) {
            // Unlike the data sends, this neither closes the socket nor changes its state; it only
            // wraps the rejection.
            throw new IOException("Send failure", e);
         }
      }
   }

   public String getRemoteAddr() {
      return this.remoteAddr;
   }

   public String getRemoteHost() {
      return this.remoteHost;
   }

   /**
    * Prefers the live address Jetty reports and falls back to the one given at construction, which
    * may be null.
    */
   public SocketAddress getSocketAddress() {
      Session s = this.session;
      SocketAddress address = s != null ? s.getRemoteSocketAddress() : null;
      if (address != null) {
         return address;
      } else {
         return this.socketAddress;
      }
   }

   /**
    * Opaque per-connection object for callers; this class never reads it.
    */
   public Object getAttachment() {
      return this.attachment;
   }

   public void setAttachment(Object o) {
      this.attachment = o;
   }

   /**
    * Fixed when the session opens; false before onWebSocketOpen runs.
    */
   public boolean isCompressionSupported() {
      return this.compressionSupported;
   }
}
