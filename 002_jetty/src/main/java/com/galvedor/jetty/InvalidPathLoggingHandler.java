package com.galvedor.jetty;

import com.galvedor.log.ConsoleRedirector;

import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

/**
 * Jetty {@link Handler} wrapper that logs {@link InvalidPathException}
 * and then re-throws the exception so any downstream error handling can proceed.
 * <p>
 * Any failure inside a wrapped handler's {@code handle()} call is surfaced here
 * first, giving a single place to capture request metadata alongside the exception
 * details before the stack unwinds.
 */
class InvalidPathLoggingHandler extends Handler.Wrapper {

	/**
	 * Insert this wrapper into the handler chain of the given {@link Server}.
	 *
	 * @param server the Jetty server to instrument
	 */
	static void install(Server server) {
		// insertHandler places this wrapper between the server and its current handler, so every
		// request passes through it.
		server.insertHandler(new InvalidPathLoggingHandler());
	}

	private InvalidPathLoggingHandler() {
	}

	/**
	 * Delegate to the wrapped handler; on any throwable, walk the cause chain
	 * to find an {@link InvalidPathException} and log its details before
	 * re-throwing the original exception.
	 *
	 * @param request  the current request
	 * @param response the current response
	 * @param callback the completion callback
	 * @return {@code true} if the request was handled
	 * @throws Exception to allow the throwable to propagate
	 */
	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		try {
			// Only throwables raised synchronously by handle() are seen here. Failures reported
			// later through the callback are not.
			return super.handle(request, response, callback);
		} catch (Throwable t) {
			logInvalidPath(t, request);
			// The original throwable is rethrown unchanged, so Jetty's own error handling still
			// runs after logging.
			throw t;
		}
	}

	/**
	 * Inspect the given throwable (and its cause chain) for an {@link InvalidPathException}.
	 * When found, write a multi-line diagnostic block to the real stderr stream (or
	 * {@code System.err} if unavailable) identifying the request URI, the offending path
	 * fragment, the exception reason and index, and the top five stack frames.
	 *
	 * <p>Cycle detection is applied to the cause chain to prevent infinite loops
	 * when an exception's cause chain references back to itself.
	 *
	 * @param t       the throwable raised by a wrapped handler
	 * @param request the current request
	 */
	private static void logInvalidPath(Throwable t, Request request) {
		// Identity comparison ends the walk on a cause chain that loops back. It also keeps
		// throwables that override equals from being merged.
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Throwable current = t;
		while (current != null && seen.add(current)) {
			if (current instanceof InvalidPathException ipe) {
				StringBuilder sb = new StringBuilder(512);
				sb.append("\n*** InvalidPathException caught by Jetty wrapper ***\n");
				sb.append(" - request URI : ").append(request.getHttpURI()).append('\n');
				sb.append(" - input       : ").append(ipe.getInput()).append('\n');
				sb.append(" - reason      : ").append(ipe.getReason()).append('\n');
				sb.append(" - index       : ").append(ipe.getIndex()).append('\n');
				StackTraceElement[] trace = ipe.getStackTrace();
				// At most five frames, and fewer for a shorter trace: none if the stack trace was
				// not filled in.
				int n = Math.min(5, trace.length);
				for (int i = 0; i < n; i++) {
					sb.append("   at ").append(trace[i]).append('\n');
				}
				// Prints to the real stderr, bypassing console redirection, and uses System.err
				// when that is unavailable.
				PrintStream err = ConsoleRedirector.getRealStdErr();
				if (err == null) {
					err = System.err;
				}
				err.println(sb);
				// Only the first InvalidPathException in the cause chain is reported.
				return;
			}
			current = current.getCause();
		}
	}
}
