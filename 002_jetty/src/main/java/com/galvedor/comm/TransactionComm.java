package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.jetty.DeflaterPool;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The transaction layer over one WebSocket, on either end. Each transaction goes as one binary
 * message: a byte that is 1 when the rest is deflated, else 0, then the transaction as nested
 * transaction of a {@link ReadTransaction} (its length as unsigned number, then its bytes).
 */
public class TransactionComm {

    /**
     * Shared by every connection of the process.
     */
    private static final DeflaterPool deflaters = new DeflaterPool(0, 16);

    private final TransactionCommListener listener;
    private final boolean verbose;
    /** Reusable buffers that messages are put together in, at most writeCacheCount of them. */
    private final ConcurrentLinkedDeque<byte[]> writeCache = new ConcurrentLinkedDeque<>();
    private final int writeCacheCount;
    private final int writeCacheMinSize;
    private final int writeCacheMaxSize;
    /**
     * Makes onCommClosed reach the listener once, and mutes errors after it.
     */
    private final AtomicBoolean closeNotified = new AtomicBoolean();
    /**
     * Volatile: set by setWebSocket and read by the threads that send.
     */
    private volatile IWebSocketComm socket;

    /**
     * @param writeCacheCount the number of reusable send buffers, 0 for none
     * @param writeCacheMinKB the size of a new send buffer in KB
     * @param writeCacheMaxKB the size in KB beyond which a send buffer is not reused
     */
    public TransactionComm(TransactionCommListener listener, int writeCacheCount, int writeCacheMinKB,
            int writeCacheMaxKB, boolean verbose) {
        this.listener = listener;
        this.writeCacheCount = writeCacheCount;
        // KB to bytes, e.g. 64 gives 65536.
        this.writeCacheMinSize = writeCacheMinKB * 1024;
        this.writeCacheMaxSize = writeCacheMaxKB * 1024;
        this.verbose = verbose;
    }

    /**
     * Joins the socket to this transaction layer.
     * @param attachment set as the socket's attachment
     * @return the listener of the socket's events
     */
    public WebSocketCommListener setWebSocket(IWebSocketComm socket, Object attachment) {
        // Set before the listener is handed out, so events and sends that follow find the socket.
        this.socket = socket;
        socket.setAttachment(attachment);
        return socketListener;
    }

    /**
     * Sends the transaction as one binary message.
     * @param compress whether the message is deflated
     * @return the number of bytes sent
     */
    public int send(SendTransaction transaction, boolean compress) throws IOException {
        IWebSocketComm s = socket;
        if (s == null) throw new EOFException("Not connected");
        byte[] body = transaction.toByteArray();
        SendTransaction header = new SendTransaction();
        // The length prefix lets the receiver read the body as one nested transaction with
        // readTransaction.
        header.appendUnsigned(body.length);
        byte[] prefix = header.toByteArray();
        // A 200-byte body needs a 2-byte prefix (200 > 127), giving 203 with the flag byte.
        int length = 1 + prefix.length + body.length;
        // A cached buffer that is too small is dropped, not put back.
        byte[] buffer = writeCache.poll();
        if (buffer == null || buffer.length < length)
            buffer = new byte[Math.max(length, writeCacheMinSize)];
        // Byte 0 is kept free for the compression flag.
        System.arraycopy(prefix, 0, buffer, 1, prefix.length);
        System.arraycopy(body, 0, buffer, 1 + prefix.length, body.length);
        byte[] message;
        if (compress) {
            // Only prefix and body are deflated. The flag stays outside so the receiver can read
            // it before inflating.
            byte[] deflated = DeflaterPool.compress(deflaters, Arrays.copyOfRange(buffer, 1, length));
            message = new byte[deflated.length + 1];
            message[0] = 1;
            System.arraycopy(deflated, 0, message, 1, deflated.length);
        } else {
            buffer[0] = 0;
            // A copy is sent, because the buffer goes back to the cache and another send may
            // overwrite it.
            message = Arrays.copyOf(buffer, length);
        }
        // Only buffers up to writeCacheMaxSize are kept, at most writeCacheCount of them; with 0
        // none are.
        if (buffer.length <= writeCacheMaxSize && writeCache.size() < writeCacheCount) writeCache.offer(buffer);
        if (verbose) System.err.println("TransactionComm send " + message.length + " bytes, compressed = " + compress);
        s.send(message);
        // The count includes the flag byte and is the deflated size when compressed.
        return message.length;
    }

    public void close() {
        IWebSocketComm s = socket;
        if (s != null) s.close();
    }

    public void close(int code, String reason) {
        IWebSocketComm s = socket;
        if (s != null) s.close(code, reason);
    }

    public boolean isConnected() {
        IWebSocketComm s = socket;
        return s != null && s.isConnected();
    }

    public boolean isCompressionSupported() {
        IWebSocketComm s = socket;
        return s != null && s.isCompressionSupported();
    }

    private static byte[] inflate(byte[] bytes, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, offset, length);
            // The capacity is a first guess of four times the input. It grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4);
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // No output while input or a dictionary is missing means the data ended early.
                // Without this check the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("Truncated compressed message");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Frees the inflater's native memory at once rather than at garbage collection.
            inflater.end();
        }
    }

    /**
     * Reaches the listener through the enclosing instance, so every event is reported as coming
     * from this TransactionComm.
     */
    private final WebSocketCommListener socketListener = new WebSocketCommListener() {
        @Override
        public void onCommConnected(IWebSocketComm comm) {
            listener.onCommConnected(TransactionComm.this);
        }

        @Override
        public void onCommData(IWebSocketComm comm, byte[] bytes, int offset, int length) {
            // An empty message has no flag byte and is dropped without a report.
            if (length == 0) return;
            // Any flag other than 1 is read as uncompressed.
            boolean compressed = bytes[offset] == 1;
            ReadTransaction transaction;
            if (compressed) {
                byte[] data;
                try {
                    data = inflate(bytes, offset + 1, length - 1);
                } catch (DataFormatException x) {
                    listener.onCommError(TransactionComm.this, new IOException("Corrupt compressed message", x));
                    return;
                }
                transaction = new ReadTransaction(data, 0, data.length);
            } else {
                // Read in place from the socket's array, starting after the flag byte.
                transaction = new ReadTransaction(bytes, offset + 1, length - 1);
            }
            // The received size goes to the listener only for compressed messages, else 0.
            listener.onCommData(TransactionComm.this, transaction, compressed ? length : 0);
        }

        @Override
        public void onCommData(IWebSocketComm comm, String text) {
            // Text messages are dropped with a warning, not reported to the listener as errors.
            ILog.WARNING(TransactionComm.class, "Text message of {} characters ignored: transactions are binary", text.length());
        }

        @Override
        public void onCommHeartBeat(IWebSocketComm comm, long millis) {
            listener.onCommHeartBeat(TransactionComm.this, millis);
        }

        /** Errors after the close, e.g. of the released connection, are not reported. */
        @Override
        public void onCommError(IWebSocketComm comm, Throwable cause) {
            if (closeNotified.get())
                return;
            // Matched by class name, so every kind of ...TimeoutException, e.g.
            // SocketTimeoutException, counts as a timeout.
            if (cause.getClass().getSimpleName().endsWith("TimeoutException"))
                listener.onCommTimeout(TransactionComm.this, false);
            else
                listener.onCommError(TransactionComm.this, cause);
        }

        @Override
        public void onCommClosing(IWebSocketComm comm) {
            listener.onCommClosing(TransactionComm.this);
        }

        @Override
        public void onCommClosed(IWebSocketComm comm, int statusCode, String reason) {
            // Only the first close is reported, even if the socket reports more than one.
            if (closeNotified.compareAndSet(false, true))
                listener.onCommClosed(TransactionComm.this, statusCode, reason);
        }
    };
}
