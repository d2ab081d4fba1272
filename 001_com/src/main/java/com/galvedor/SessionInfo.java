package com.galvedor;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The identity of a connection: its session ID and remote address.
 */
public class SessionInfo {

    /**
     * Shared by every session, so IDs never repeat within the process.
     */
    private static final AtomicLong nextID = new AtomicLong();

    private InetSocketAddress socketAddress;
    private long serverSessionID;
    private String host;
    private int port;
    private boolean secure;

    public SessionInfo(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    /** A new session ID, unique in this process. */
    public static long getNextID() {
        // The first ID is 1. A serverSessionID of 0 means none was assigned.
        return nextID.incrementAndGet();
    }

    public void assignServerSessionID(long id) {
        this.serverSessionID = id;
    }

    /**
     * @param topLevel the part of the host name after its last dot
     * @param rest the part before it
     */
    public void assignRemoteAddress(InetSocketAddress socketAddress, String topLevel, String rest, int port, boolean secure) {
        this.socketAddress = socketAddress;
        // A host without a dot has rest equal to topLevel and is not doubled, e.g. "localhost".
        this.host = rest.equals(topLevel) ? rest : rest + "." + topLevel;
        this.port = port;
        this.secure = secure;
    }

    /** For example "#3 wss://localhost:8443". */
    public static String getConnectionIDString(SessionInfo info) {
        if (info == null) return "#?";
        String address = info.host != null ? info.host + ":" + info.port : String.valueOf(info.socketAddress);
        return "#" + info.serverSessionID + " " + (info.secure ? "wss://" : "ws://") + address;
    }
}
