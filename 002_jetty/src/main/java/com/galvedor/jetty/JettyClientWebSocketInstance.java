package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.EventListener;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Implements a client instance connected to a Jetty server.
 *
 * There will be a single worker and a single thread imbedded per instance working with a single TransactionComm that
 * again works with a single PropMgr and a single PropCnr. There this implementation instantiate its own.
 */
public class JettyClientWebSocketInstance {

    /* The listener receiving the client instance events */
    private final IClientInstanceListener listener;

    /* The prop factory */
    private final PropFactory propFactory;

    /* really important for connecting to the server */
    private final String host;
    private final int    port;
    private final boolean secure;
    private final String path;

    private final URI uri;

    /* The session info describing the connection to the server, used for
     * logs and info strings.
     */
    private final SessionInfo sessionInfo;

    /*
     * NOTE: The worker and the transaction manager are using 1 and only 1 thread each
     * */
    private final Worker       worker;
    private final Thread       workerThread;

    private boolean verbose;

    /* Write cache parameters passed to the TransactionComm */
    private int writeCacheMinSize   =  8;
    private int writeCacheMaxSize   = 80;
    private int writeCacheCount     = 700;

    /* Assigned when connecting */
    private TransactionComm comm;
    private PropMgr       propMgr;
    private ClientProps clientProps;

    private boolean disconnecting;

    private boolean disposed;

    private WebSocketClientEndPoint endPoint;

    /**
     * TransactionCommListener
     */
    private final TransactionCommListener commListener = new TransactionCommListener() {
        /**
         * A connection has been established, lets start the client by setting up PropMgr etc.
         */
        @Override
        public void onCommConnected(TransactionComm comm) {
            if (verbose) {
                System.err.println("onCommConnected " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }

            // Compression is enabled on the PropMgr before the root container exists, so every
            // send transaction already uses the negotiated setting.
            if (comm.isCompressionSupported()) {
                propMgr.enableWebSocketBinaryFrameCompression();
            }

            if (listener.shouldLog(3)) {
                ILog.INFO(JettyClientWebSocketInstance.class, "Connection established to " + getInfoString());
            }

            /* create the root container */
            clientProps = propMgr.createClientRootContainer(null);

            /* initialize the client environment variables */
            try {
                clientProps.getClientEnv().addSystemProperties();
            } catch (PropException e) {
                if (listener.shouldLog(1)) {
                    ILog.SEVERE(getClass(), "Failed to update environment", e);
                }
            }

            /* hand the new clientProps to the listener */
            listener.onCommConnected(comm, clientProps);
            listener.updateStates(comm);

            /* Lets start listen for local updates to props so that we can
             * send the changes to the server
             */
            clientProps.addPropListener(propListener);

            /* schedule the first root update */
            scheduleRootUpdate();

        }

        /**
         * Inbound data received.
         */
        @Override
        public void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedSize) {
            if (verbose) {
                System.err.println("onCommData " + getInfoString() + " @" + Utilities.formatCurrentDate() + ", size = " + transaction.getTotalReadSize() + ", compressedSize = " + compressedSize);
            }

            /* let's do the work and process transactions in the worker thread */
            worker.post(() -> JettyClientWebSocketInstance.this.processTransactions(transaction));
        }

        @Override
        public void onCommHeartBeat(TransactionComm comm, long delta) {
            if (verbose) {
                System.err.println("onCommHeartBeat " + getInfoString() + " @" + Utilities.formatCurrentDate() + " - duration = " + delta + " ms");
            }

            listener.onCommHeartBeat(comm, delta);
        }

        @Override
        public void onCommTimeout(TransactionComm comm, boolean transactionInProcess) {
            if (verbose) {
                System.err.println("onCommTimeout " + getInfoString() + " @" + Utilities.formatCurrentDate()
                        + ", isReadTimeout = " + transactionInProcess);
            }

            listener.onCommTimeout(comm, transactionInProcess);
        }

        /**
         * Something went wrong - close the comm and release the prop container
         */
        @Override
        public void onCommError(TransactionComm comm, Throwable e) {
            if (verbose) {
                System.err.println("onCommError " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            if (listener.shouldLog(2)) {
                ILog.WARNING(JettyClientWebSocketInstance.class, "Connection error " + getInfoString() + ": " + e.getMessage());
            }

            // The listener is told first, then the comm is closed and the container released, and
            // updateStates comes last so it sees the closed state.
            listener.onCommError(comm, e);
            comm.close();
            releasePropContainer();
            listener.updateStates(comm);
        }

        @Override
        public void onCommClosing(TransactionComm comm) {
            if (verbose) {
                System.err.println("onCommClosing " + getInfoString() + " @" + Utilities.formatCurrentDate() );
            }

            listener.onCommClosing(comm);
            releasePropContainer();
            listener.updateStates(comm);
        }

        @Override
        public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
            if (verbose) {
                System.err.println("onCommClosed " + getInfoString() + " @" + Utilities.formatCurrentDate() );
            }

            listener.onCommClosed(comm, closeCode, closeReason);

            // Code 1000 is the WebSocket normal closure, and zero or negative codes are also
            // treated as a clean close, so only other codes are logged as warnings with their
            // reason.
            if (closeCode == 1000 || closeCode <= 0) {
                if (listener.shouldLog(3)) {
                    ILog.INFO(JettyClientWebSocketInstance.class, "Connection " + getInfoString() + " closed");
                }
            } else {
                if (closeReason == null) {
                    closeReason = "close code = " + closeCode;
                }
                if (listener.shouldLog(2)) {
                    ILog.WARNING(JettyClientWebSocketInstance.class, "Connection " + getInfoString() + " closed: " + closeReason);
                }
            }

            releasePropContainer();
            listener.updateStates(comm);
        }
    };

    /**
     * rootUpdater is a runnable posted for the worker
     */
    private final Runnable rootUpdater = () -> {
        TransactionComm inComm = comm;
        PropCnr cnr = clientProps;

        // Runs on the worker thread and reads the fields once into locals, so a concurrent close
        // or release cannot swap them mid-run; if there is no live connection or the container is
        // gone, it returns without clearing scheduled.
        if (inComm == null || !inComm.isConnected() || cnr == null || cnr.isDisposed()) {
            return;
        }

        synchronized (JettyClientWebSocketInstance.this) {
            // The flag is cleared before the send transaction is built, so a prop change arriving
            // during the send posts a new update rather than being lost.
            scheduled = false;
        }

        try {
            if (verbose) {
                System.err.println("sender " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }

            // A null result means there is nothing pending, so nothing is sent.
            SendTransaction sendTransaction = propMgr.getSendTransaction(inComm);

            if (sendTransaction != null) {
                try {
                    inComm.send(sendTransaction, propMgr.useWebSocketBinaryFrameCompression());
                } catch (IOException e) {
                    ILog.SEVERE(getClass(), "Failed sending transaction: " + e.getMessage());
                }

                if (verbose) {
                    System.err.println("sent " + getInfoString() + " @" + Utilities.formatCurrentDate());
                }
            }
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "rootUpdater error: " + getInfoString(), t);
        }
    };

    /**
     * Schedules a root update on local prop changes.
     */
    private final EventListener propListener = event -> {
        // Changes applied from server transactions are not echoed back; only local changes trigger
        // an update.
        if (!event.isRemoteInduced()) {
            scheduleRootUpdate();
        }
    };

    /**
     * Scheduled flag is synchronized
     */
    private boolean scheduled;	// default false

    /**
     * @param propFactory instance factory for props
     * @param host the name of the Hybrid Server instance
     * @param port the port assigned for the Hybrid Server applications
     * @param secure true if we using HTTPS
     * @param path path after Hybrid Server endpoint (e.g. /hybrid/e for the editor will be enough)
     * @param verbose true for verbose output
     * @param listener event listener
     * @throws IOException if something goes wrong during creation
     * @throws UnrecoverableKeyException likely problem accessing keystore
     * @throws KeyManagementException likely problem accessing keystore
     * @throws NoSuchAlgorithmException likely problem accessing keystore
     * @throws CertificateException likely problem accessing keystore
     * @throws KeyStoreException likely problem accessing keystore
     * @throws NoSuchProviderException likely problem accessing keystore,
     * @throws IllegalArgumentException e.g embedded nulls in "path"
     */
    public JettyClientWebSocketInstance(PropFactory propFactory, String host, int port, boolean secure, String path, boolean verbose, IClientInstanceListener listener)
            throws IOException, UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException, IllegalArgumentException  {

        if (propFactory == null) {
            throw new NullPointerException("propFactory is null");
        }

        this.verbose    = verbose;
        this.propFactory = propFactory;
        this.host        = host;
        this.port        = port;
        this.secure      = secure;
        this.path        = path;
        this.listener    = listener;

        /* create the URL */
        String fullUrl = (this.secure ? "wss://" : "ws://") + host + ":" + port + this.path;
        // URI.create throws IllegalArgumentException for a malformed host or path.
        this.uri = URI.create(fullUrl);

        /* create a session info based on host:port */
        InetAddress inetAddress = InetAddress.getByName(host);
        InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
        this.sessionInfo = new SessionInfo(socketAddress);

        /* the no-varying part of the sessionInfo is established I can do this immediately */
        this.sessionInfo.assignServerSessionID(SessionInfo.getNextID());

        /* split the host name at its last dot into the
         * top-level part and the rest.
         */
        int lastIndexOf = host.lastIndexOf('.');
        // For example "app.example.com" is split into "com" and "app.example"; a host with no dot
        // passes the whole name for both parts.
        if (lastIndexOf >= 0) {
            this.sessionInfo.assignRemoteAddress(socketAddress, host.substring(lastIndexOf + 1), host.substring(0, lastIndexOf), port, secure);
        } else {
            this.sessionInfo.assignRemoteAddress(socketAddress, host, host, port, secure);
        }

        /* create the worker */
        this.worker = new Worker(this.sessionInfo);

        worker.setVerbose(verbose);

        /* run the worker in its own thread */
        this.workerThread = VirtualThreads.getVirtualThreads().startThread(() -> worker.process(), "Worker-" + this.uri);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
        this.worker.setVerbose(verbose);
    }

    /**
     * Sets the write cache parameters used when connecting.
     *
     * @param minSizeKb >= 7 and less than maxSizeKb
     * @param maxSizeKb <= 1024
     * @param count 10 to 2048, or 0 for no write cache
     */
    public void setWriteCacheParams(int minSizeKb, int maxSizeKb, int count) {
        // A count of 0 disables the cache and forces both sizes to 0 whatever was passed.
        if (count == 0) {              // no write cache
            minSizeKb = 0;
            maxSizeKb = 0;
        } else {
            // sanity check
            if (maxSizeKb <= minSizeKb || minSizeKb < 7 || maxSizeKb > 1024 || count < 10 || count > 2048) {
                throw new IllegalArgumentException("Arguments not valid");
            }
        }

        this.writeCacheMinSize = minSizeKb;
        this.writeCacheMaxSize = maxSizeKb;
        this.writeCacheCount   = count;
    }

    /* Connect state handling */

    public boolean isConnected() {
        TransactionComm _comm = comm;

        return _comm != null && _comm.isConnected();
    }

    /**
     * True only before connect, because comm is never cleared back to null.
     */
    public boolean isDisconnected() {
        return comm == null;
    }

    public String getState() {
        TransactionComm _comm = comm;

        if (_comm == null) {
            return "Disconnected";
        } else if (_comm.isConnected()) {
            return "Connected";
        } else if (disconnecting) {
            return "Disconnecting";
        } else {
            return "Connecting";
        }
    }

    /* Connect logic */

    public void connect() throws IOException {
        connect(false);
    }

    public void connect(boolean reconnecting) throws IOException {
        /* sanity to make sure we do not connect more than once */
        if (comm != null) {
            throw new IllegalStateException("Already connected");
        }

        if (verbose) {
            System.err.println("Connect "  + this + " " + path + " @" + Utilities.formatCurrentDate());
        }

        // setup PropMgr
        int programType = propFactory.getProgramType();
        // Program type 1 gets no class name map, 0 gets the client map, and any other value gets
        // the editor server map.
        propMgr = propFactory.createPropertyManager(programType, programType==1 ? null : (programType==0 ? propFactory.createClientClassNameMap(false) : propFactory.createEditorServerClassNameMap()));

        // setup PropMgr owner
        propMgr.setOwner(new IPropMgrOwner(){
            @Override
            public void onRemoteEventQueued() {
                if (verbose) {
                    System.err.println("onRemoteEventQueued " + getInfoString() + " @" + Utilities.formatCurrentDate());
                }
                scheduleRootUpdate();
            }
            @Override
            public String getClientContextMenuReference(UIContextMenu menu) {
                return "";
            }
        });

        if (verbose) {
            System.err.println("Opened "  + this + " " + path + " @" + Utilities.formatCurrentDate());
        }

        // The write cache values from setWriteCacheParams are read only here, so changing them
        // after connect has no effect on the current comm.
        comm = new TransactionComm(commListener, writeCacheCount, writeCacheMinSize, writeCacheMaxSize, verbose);

        endPoint = new WebSocketClientEndPoint(host, port, path, secure, verbose, comm);

        endPoint.connect(reconnecting);
    }

    /**
     * Closes the connection and releases the prop container.
     *
     * @return false if already disposed
     */
    public boolean dispose() {
        // Only the flags are guarded; the close and release run outside the lock, so the first
        // caller alone performs them.
        synchronized (this) {
            if (disposed) {
                return false;
            }
            disposed = true;
            disconnecting = true;
        }

        TransactionComm _comm = comm;
        if (_comm != null) {
            // 1000 is the WebSocket normal closure code.
            _comm.close(1000, "Normal close");
        }

        releasePropContainer();
        // the worker's thread ends with the instance
        workerThread.interrupt();

        return true;
    }

    /**
     * Release the client prop container.
     */
    private void releasePropContainer() {
        // The container is disposed but the field is kept, so later calls see an already disposed
        // container and rootUpdater skips it by its isDisposed check.
        PropCnr _clientProps = this.clientProps;
        if (_clientProps != null) {
            _clientProps.removePropListener(propListener);
            _clientProps.dispose();
        }
    }

    /**
     * Schedules to issue the {@link #rootUpdater} only once.
     *
     * NOTE posting to worker which also is posting to session comm .. all in 1 and only 1 thread
     */
    private void scheduleRootUpdate() {
        // At most one rootUpdater is queued at a time; repeated prop events before it runs
        // collapse into a single send.
        synchronized (this) {
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        worker.post(rootUpdater);
    }

    /**
     * Send the byte array as a transaction to the server.
     *
     * @param msgCode msg code telling the partner what to do with the byte array
     * @param id identifier sent with the byte array
     * @param bytes byte array to send
     * @return the value returned by the comm send
     * @throws EOFException if disposed or not connected
     * @throws IOException if problem sending
     */
    public int sendBinaryData(final int msgCode, String id, byte[] bytes) throws IOException {
        TransactionComm incomm;
        synchronized (this) {
            if (disposed) {
                throw new EOFException("Communication with License System is disposed of");
            }

            incomm = comm;
            if (incomm == null) {
                throw new EOFException("Connection is closed");
            }
        }

        final SendTransaction _sendTransaction = new SendTransaction();
        // Layout: control byte 11, payload length, message code, id, then the raw bytes;
        // processTransactions reads case 11 back in the same order.
        _sendTransaction.appendByte(11);
        _sendTransaction.appendLong(bytes.length);
        _sendTransaction.appendUnsigned(msgCode);
        _sendTransaction.appendString(id);
        _sendTransaction.append(bytes);

        /* send the transaction synch */
        return incomm.send(_sendTransaction, propMgr.useWebSocketBinaryFrameCompression());
    }

    /**
     * Inbound transaction has been received by the {@link TransactionCommListener}
     *
     * @param transaction read transaction to process
     */
    private void processTransactions(ReadTransaction transaction) {
        ReadTransaction readTransaction;
        // One inbound transaction may hold several nested transactions, and each is dispatched by
        // its leading control byte.
        while ((readTransaction = transaction.readTransaction()) != null) {
            int byteCtl = readTransaction.readByte();

            if (verbose) {
                System.err.println("processTransaction: transaction code = " + byteCtl + " - " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }

            switch (byteCtl) {
                case 0:
                    propMgr.readPropMgrData(readTransaction);
                    break;

                case 3:
                    propMgr.processUpdateTrans(clientProps, readTransaction);
                    break;

                case 6:
                    propMgr.processRemoveEvent(readTransaction);
                    break;

                case 11: // binary data
                    int totalSize = readTransaction.readLong();
                    int msgCode = readTransaction.readUnsigned();
                    String id = readTransaction.readString();
                    byte[] bytes = readTransaction.readBytes(totalSize);

                    listener.onBinaryData(msgCode, id, bytes);
                    break;

                default:
                    // Unknown codes go to the listener with the nested transaction being read.
                    if (!listener.processTransaction(byteCtl, readTransaction)) {
                        ILog.SEVERE(getClass(), "Unknown transaction code " + byteCtl + " - " + getInfoString());
                    }
                    break;
            }

            // Each handler is expected to consume its whole nested transaction; leftovers are only
            // logged, not skipped.
            int remainingReadSize = readTransaction.getRemainingReadSize();
            if (remainingReadSize > 0) {
                ILog.SEVERE(getClass(), "Unread data size " + remainingReadSize + " in inbound transaction");
            }
        }
    }

    /**
     * Retrieve session info
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Retrieve info string
     */
    public String getInfoString() {
        return SessionInfo.getConnectionIDString(sessionInfo);
    }

    /**
     * Stringify connection
     */
    @Override
    public String toString() {
        return SessionInfo.getConnectionIDString(this.sessionInfo);
    }
}
