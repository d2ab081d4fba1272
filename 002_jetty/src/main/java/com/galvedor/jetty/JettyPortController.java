package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Adapter making a Jetty {@link ServerConnector} and its descriptor available as
 * an {@link IPortController}.
 *
 * <p>Each port controller exposes its connector state, its port configuration and
 * provides the start/open/close/stop/restart primitives required by the generic
 * service layer.
 */
class JettyPortController implements IPortController {

	/** The Jetty server instance that owns this connector. */
	private final Server server;
	/** The port configuration describing this port. */
	final IWebServerPortConfig portConfig;
	/** The Jetty connector managed by this controller (may be null until initialized). */
	ServerConnector connector;
	/** The runtime port configuration backed by the connector. */
	PortConfig configuration;
	/** Optional restart hook invoked by {@link #restart()} (null if not supported). */
	Runnable restartAction;
	/**
	 * Captured once at construction and used in every message.
	 */
	private final String description;

	/**
	 * Bind this controller to a Jetty server and port config.
	 *
	 * @param server     the Jetty server providing the connector
	 * @param portConfig the port configuration
	 */
	JettyPortController(final Server server, final IWebServerPortConfig portConfig) {
		this.server = server;
		this.portConfig = portConfig;
		description = portConfig.getPortDescription();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the port configuration backed by the underlying Jetty connector
	 */
	@Override
	public PortConfig getConfiguration() {
		return configuration;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Map the underlying Jetty connector state to the
	 * {@link IPortController.State} enumeration.</p>
	 *
	 * @return the current connector state
	 */
	@Override
	public IPortController.State getState() {
		// Local copy, so a dispose() nulling the field cannot take effect between the checks
		// below.
		final ServerConnector connector = this.connector;
		if (connector != null) {
			// Order matters: FAILED wins over OPEN, and OPEN over the lifecycle states. A started
			// connector with a bound port therefore reports OPEN, never STARTED.
			if (connector.isFailed()) {
				return State.FAILED;
			}
			if (connector.isOpen()) {
				// connector is open (in any state if running)
				return State.OPEN;
			}

			// now, check a few more complex situations:
			if (connector.isStarting()) {
				return State.STARTING;
			}

			if (connector.isStopping()) {
				return State.STOPPING;
			}

			if (connector.isStopped()) {
				return State.STOPPED;
			}

			if (connector.isStarted()) {
				// started but not open
				return State.STARTED;
			}
			return State.CLOSED;
		}
		return State.UNINITIALIZED;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>start up Jetty connector: call connector API.</p>
	 *
	 * @return a descriptive error message, or {@code null} on success
	 */
	@Override
	public String start(boolean execute) {
		final ServerConnector connector = this.connector;
		if (connector == null) {
			return "Connector " + description + " not initialized";
		}

		// about to start...check if already in starting state:
		if (connector.isStarting()) {
			return "Cannot start connector " + description + ", currently in starting state";
		}

		// A connector that failed is neither starting nor started, so it may be started again.
		if (connector.isStarted()) {
			return "Cannot start connector " + description + ", already started";
		}

		// With execute false, only the checks run. The call returns the error execution would
		// give, or null. The same holds in open, close and stop.
		if (!execute) {
			return null;
		}

		try {
			// now, request the connector to start::
			connector.start();
		} catch (Exception exc) {
			final String msg = "Failed starting connector " + description;
			ILog.SEVERE(getClass(), msg, exc);
			return msg + ": " + exc.getMessage();
		}
		return null; // ok
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a descriptive error message, or {@code null} on success
	 */
	@Override
	public String open(boolean execute) {
		final ServerConnector connector = this.connector;
		if (connector == null) {
			return "Connector " + description + " is not initialized";
		}

		if (connector.isOpen()) {
			return "Connector " + description + " is already open";
		}

		if (!execute) {
			return null;
		}

		try {
			if (connector.isStarted()) {
				// a port shut by close() keeps its closed channel and its acceptors have ended: restarting binds anew
				connector.stop();
				connector.start();
			} else {
				// Binds the port of a connector that was never started, without starting its
				// acceptors.
				connector.open();
			}
		} catch (Exception exc) {
			final String msg = "Failed opening connector " + description;
			ILog.SEVERE(getClass(), msg, exc);
			return msg + ": " + exc.getMessage();
		}
		return null; // ok
	}

	/**
	 * {@inheritDoc} Close the port (only): but keep Web server (and its reference) valid and alive.
	 *
	 * @return a descriptive error message, or {@code null} on success
	 */
	@Override
	public String close(boolean execute) {
		final ServerConnector connector = this.connector;
		if (connector == null) {
			return "Connector " + description + " not initialized";
		}

		if (!connector.isOpen()) {
			return "Connector " + description + " is not open";
		}

		// close() shuts only the listening channel and leaves the connector started; open() relies
		// on that to take its stop/start path.
		if (!execute) {
			return null;
		}

		// close immediately:
		connector.close();
		return null; // ok
	}

	/**
	 * {@inheritDoc} Restart the port through its dedicated Runnable.
	 */
	@Override
	public void restart() {
		// With no restart hook set, the call only logs a warning.
		if (restartAction != null) {
			restartAction.run();

		} else {
			ILog.WARNING(getClass(), "The connector " + description + " does not support restarting");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Warning: do not stop Jetty server, only the TCP/IP port
	 *
	 * @return a descriptive error message, or {@code null} on success
	 */
	@Override
	public String stop(boolean execute) {
		final ServerConnector connector = this.connector;
		if (connector == null) {
			return "Connector " + description + " not initialized";
		}

		// about to stop...check if already in stopping state:
		if (connector.isStopping()) {
			return "Cannot stop connector " + description + ", currently in stopping state";
		}

		// A connector that was never started is in the stopped state, so stopping it reports
		// "already stopped".
		if (connector.isStopped()) {
			return "Cannot stop connector " + description + ", already stopped";
		}

		if (!execute) {
			return null;
		}

		// now, request the connector to stop::
		try {
			connector.stop();
		} catch (Exception exc) {
			final String msg = "Failed stopping connector " + description;
			ILog.SEVERE(getClass(), msg, exc);
			return msg + ": " + exc.getMessage();
		}
		return null; // ok
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		final ServerConnector connector = this.connector;
		if (connector != null) {
			// A failed stop is logged but does not prevent the connector from being removed.
			if (connector.isRunning()) {
				try {
					connector.stop();
				} catch (Exception exc) {
					final String msg = "Failed stopping connector " + description;
					ILog.SEVERE(getClass(), msg, exc);
				}
			}
			server.removeConnector(connector);
			// Afterwards every operation reports "not initialized" and getState returns
			// UNINITIALIZED. The configuration field is kept.
			this.connector = null;
		}
	}

}
