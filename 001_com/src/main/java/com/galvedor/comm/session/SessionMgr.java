package com.galvedor.comm.session;

/**
 * The session settings of the platform.
 */
public final class SessionMgr {

    /**
     * Created when the class loads, so the idle timeout property is read once, at that time.
     */
    private static final SessionMgr instance = new SessionMgr();

    /** Idle time after which a link is dropped, in ms, from the system property "iizi.linkIdleTimeout". */
    private final long linkIdleTimeout = Long.getLong("iizi.linkIdleTimeout", 60000L);

    private SessionMgr() {}

    public static SessionMgr getInstance() {
        return instance;
    }

    public long getLinkIdleTimeout() {
        return linkIdleTimeout;
    }
}
