package com.galvedor.log.slf4j;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binds the SLF4J logging of the libraries to {@code java.util.logging}.
 */
public final class LogBinder {

    /** Held here, so that the level set on it is not lost with a collected logger. */
    private static final Logger jettyLogger = Logger.getLogger("org.eclipse.jetty");

    private LogBinder() {}

    /** Logs Jetty at FINE level in debug mode, else at INFO level. */
    public static void setJettyDebug(boolean debug) {
        // Loggers below "org.eclipse.jetty" that have no level of their own follow this one.
        jettyLogger.setLevel(debug ? Level.FINE : Level.INFO);
    }
}
