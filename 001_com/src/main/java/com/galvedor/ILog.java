package com.galvedor;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logging facade of the platform, writing through {@code java.util.logging} to the logger named
 * after the calling class. Each {@code {}} of a message takes the next argument, a trailing
 * {@link Throwable} is logged as the cause and arguments without a {@code {}} are appended.
 */
public final class ILog {

    private ILog() {}

    public static void INFO(Class<?> clazz, String message, Object... args) {
        log(Level.INFO, clazz, message, args);
    }

    public static void WARNING(Class<?> clazz, String message, Object... args) {
        log(Level.WARNING, clazz, message, args);
    }

    public static void SEVERE(Class<?> clazz, String message, Object... args) {
        log(Level.SEVERE, clazz, message, args);
    }

    public static void FINE(Class<?> clazz, String message, Object... args) {
        log(Level.FINE, clazz, message, args);
    }

    private static void log(Level level, Class<?> clazz, String message, Object[] args) {
        Logger logger = Logger.getLogger(clazz.getName());
        // Returns before any formatting, so a level that is filtered out costs no string building
        // and no toString of the arguments.
        if (!logger.isLoggable(level)) return;
        int count = args == null ? 0 : args.length;
        Throwable cause = null;
        // Only a Throwable in the last position becomes the cause. One anywhere else is formatted
        // as text like any other argument.
        if (count > 0 && args[count - 1] instanceof Throwable t) {
            cause = t;
            count--;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0, used = 0, at;
        // Stops at whichever runs out first, placeholders or arguments. "a {} b {}" with one
        // argument keeps the second "{}" as it is.
        while (used < count && (at = message.indexOf("{}", from)) >= 0) {
            sb.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(message, from, message.length());
        while (used < count) sb.append(' ').append(args[used++]);
        // The given class is passed as the source, so the record names it rather than ILog.
        logger.logp(level, clazz.getName(), null, sb.toString(), cause);
    }

    /** A one-line text of the failure: its class and message. */
    public static String brief(Throwable x) {
        return x.getClass().getSimpleName() + (x.getMessage() == null ? "" : ": " + x.getMessage());
    }

    /** Whether the failure, or one of its causes, is a failure of the network. */
    public static boolean isNetworkFailure(Throwable x) {
        // Stops when a cause is itself, since getCause returning this would otherwise loop
        // forever.
        for (Throwable t = x; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SocketException || t instanceof SocketTimeoutException ||
                t instanceof UnknownHostException || t instanceof ClosedChannelException) return true;
        }
        return false;
    }
}
