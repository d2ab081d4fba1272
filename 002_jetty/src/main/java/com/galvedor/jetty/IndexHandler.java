package com.galvedor.jetty;

import com.galvedor.ILog;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.servlet.ServletMapping;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Custom handler dealing with:
 * <ul>
 * <li>realtime servicing of static files (i.e. docroot)</li>
 * <li>registration / unregistration of servlets at runtime</li>
 * </ul>
 */
class IndexHandler extends ServletContextHandler {

	/** map between registered paths and servlets */
	private final HashMap<String, ServletHolder> servletHolders = new HashMap<>();
	/** tells whether an origin is refused for an application */
	private final BiPredicate<String, String> refusedFilter;

	/**
	 * @param welcomeFiles the list of default files (i.e. index.html)
	 * @param docroot      the Web Server document root
	 * @param refusedFilter tells whether an origin is refused for an application
	 */
	IndexHandler(String[] welcomeFiles, File docroot, BiPredicate<String, String> refusedFilter) {
		// SESSIONS turns on session handling for this context.
		super(SESSIONS);
		this.refusedFilter = refusedFilter;

		// add resource directory for any static resource:
		setBaseResource(WSHelper.createResource(docroot));
		setContextPath("/");
		setWelcomeFiles(welcomeFiles);
		// Registers the CORS filter on this context itself, so it covers every path below "/".
		CorsFilter.registerFilter(this);
	}

	/**
	 * {@inheritDoc} Log calls in debug mode.
	 * @return {@code true} if the request was handled by a servlet (or a filter)
	 */
	@Override
	public boolean handle(final Request request, final Response response, final Callback callback) throws Exception {
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
		}
		// Runs before super.handle so the CORS headers are set before any servlet writes the
		// response.
		BrowserAccessHelper.applyAccessFilter(request, response, refusedFilter);
		boolean result = super.handle(request, response, callback);
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "< Handled request = " + result + ": " + request.getHttpURI() + " - status = " + response.getStatus());
		}
		return result;
	}

	/**
	 * Register a Servlet at a given path
	 * @param pathSpec the path specification, starting with '/'
	 * @param servlet  the servlet to register
	 * @return {@code false} if a servlet is already registered at this path
	 */
	boolean registerServlet(String pathSpec, HttpServlet servlet) {
		// Both arguments are required and the path must start with '/'. Any violation throws
		// before the lock is taken.
		Objects.requireNonNull(pathSpec, "pathSpec");
		Objects.requireNonNull(servlet, "servlet");
		if (!pathSpec.startsWith("/")) {
			throw new IllegalArgumentException("Servlet path specification must start with '/': " + pathSpec);
		}
		// This lock covers both the map and the servlet handler's holders and mappings, so
		// register and unregister never interleave.
		synchronized (servletHolders) {
			// A path already taken returns false without touching the servlet handler.
			if (servletHolders.containsKey(pathSpec)) {
				return false;
			}
			ServletHolder holder = new ServletHolder(servlet);
			addServlet(holder, pathSpec);
			servletHolders.put(pathSpec, holder);
			if (WSHelper.DEBUG) {
				ILog.INFO(getClass(), "Registered servlet " + holder.getName() + " at " + pathSpec);
			}
			return true;
		}
	}

	/**
	 * Unregister the servlet at the given path
	 * @param pathSpec the path specification the servlet was registered at
	 * @param servlet  the registered servlet instance
	 * @return {@code true} if the servlet was unregistered
	 */
	boolean unregisterServlet(String pathSpec, HttpServlet servlet) {
		synchronized (servletHolders) {
			ServletHolder holder = servletHolders.get(pathSpec);
			// Identity check: only the instance registered at this path is removed. Any other
			// servlet, or an unknown path, returns false.
			if (holder != null && holder.getServletInstance() == servlet) {
				String name = holder.getName();
				ServletHandler servletHandler = getServletHandler();
				// already synchronized on servletHolders:

				// update mappings:
				ArrayList<ServletMapping> namedMappings = new ArrayList<>();
				// Keeps every mapping except those naming this servlet, so all of its mappings go.
				for (ServletMapping servletMapping : servletHandler.getServletMappings()) {
					if (!name.equals(servletMapping.getServletName())) {
						namedMappings.add(servletMapping);
					}
				}
				// The handler takes whole arrays, so the filtered lists replace the old ones.
				servletHandler.setServletMappings(namedMappings.toArray(new ServletMapping[namedMappings.size()]));

				// update holders:
				ArrayList<ServletHolder> holders = new ArrayList<>();
				for (ServletHolder servletHolder : servletHandler.getServlets()) {
					if (servletHolder != holder) {
						holders.add(servletHolder);
					}
				}
				servletHandler.setServlets(holders.toArray(new ServletHolder[holders.size()]));
				// Stopping happens after the holder leaves the handler. A failure to stop is only
				// logged and the unregistration still completes.
				if (holder.isRunning()) {
					// Stop the Jetty Servlet Holder
					try {
						holder.stop();
					} catch (Exception exc) {
						ILog.WARNING(getClass(), "Failed stopping unregistered servlet " + name + " at " + pathSpec, exc);
					}
				}
				// The path is freed last, so it stays taken until the handler no longer serves the
				// servlet.
				servletHolders.remove(pathSpec);
				if (WSHelper.DEBUG) {
					ILog.INFO(getClass(), "Unregistered servlet " + name + " at " + pathSpec);
				}
				return true;
			}
			return false;
		}
	}
}
