package com.galvedor.jetty;

import com.galvedor.ILog;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Sets CORS headers before the chain runs, so they are already on the response when a servlet
 * writes its body.
 */
class CorsFilter implements Filter {

	// ------------------------------------------------------------------
	// STATIC METHODS
	// ------------------------------------------------------------------

	/**
	 * Register this low-level CORS annotation filter to the given Servlet context handler.
	 */
	static void registerFilter(ServletContextHandler handler) {
		// Only REQUEST dispatches pass through; forwards, includes and error dispatches are not
		// filtered again.
		handler.addFilter(new FilterHolder(new CorsFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * Non-HTTP requests are left untouched. The modifyStatus flag is passed on as
	 * isAuthenticationHeader.
	 */
	static void applyCorsIfHttp(ServletRequest request, ServletResponse response, boolean modifyStatus) {
		if (request instanceof HttpServletRequest httpRequest && response instanceof HttpServletResponse httpResponse) {
			addCorsHeaders(httpRequest, httpResponse, modifyStatus);
		}
	}

	static void addCorsHeaders(final HttpServletRequest request, final HttpServletResponse response, boolean isAuthenticationHeader) {
		// Retrieve hint for the browser about WebSockets mode::
		String upgrade = request.getHeader("Upgrade");
		if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
			// WebSocket -> skip CORS options
			return;
		}

		// Retrieve origin for CORS purposes and allowed headers: only an origin on the server's own
		// host is named, any other gets the wildcard
		String origin = request.getHeader("Origin");
		String allowedOrigin = (origin == null || !isOwnHost(origin, request.getServerName())) ? "*" : origin;
		// A preflight OPTIONS with any non-200 status is forced to 200. Its origin is reset to
		// "*", which also drops the credentials header below.
		if (isAuthenticationHeader && "OPTIONS".equals(request.getMethod())) {
			int status = response.getStatus();
			if (status != 200) {
				// Always return HTTP status 200 on OPTIONS method when authentication headers are involved
				allowedOrigin = "*";
				response.setStatus(200); // code = 200
				if (WSHelper.DEBUG) {
					ILog.WARNING(CorsFilter.class, "OPTIONS request with isAuthenticationHeader=" + isAuthenticationHeader + ", initial HTTP status code = " + status + ", modified to 200 = OK, request: " + request);
				}
			}
		}
		String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
		if (request.getRequestURI().startsWith("/iizi-push/")) {
			// Additional header X-iizi is allowed for push requests
			allowedHeaders += ",X-iizi";
		}
		// Credentials may not be allowed together with the wildcard '*' origin
		boolean setCorsCredentials = !"*".equals(allowedOrigin);
		// setHeader replaces any value an earlier call already set.
		response.setHeader("Access-Control-Allow-Origin", allowedOrigin);
		response.setHeader("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", allowedHeaders);
		if (setCorsCredentials) {
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if (WSHelper.DEBUG) {
			ILog.INFO(CorsFilter.class, "Adding CORS response headers (isAuthenticationHeader=" + isAuthenticationHeader + ") for request: " + request + " --> " + request.getRequestURI());
		}
	}

	/**
	 * Whether the origin names the host that the request was sent to, on any scheme and port.
	 */
	static boolean isOwnHost(String origin, String serverName) {
		try {
			// An origin that cannot be parsed counts as foreign. A null host compares unequal.
			return serverName.equalsIgnoreCase(HttpURI.from(origin).getHost());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Inject CORS HTTP response headers into the response of a Jetty core request.
	 */
	static void addJettyCorsHeaders(final Request request, final Response response) {
		// Retrieve hint for the browser about WebSockets mode::
		String upgrade = request.getHeaders().get(HttpHeader.UPGRADE);
		if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
			// WebSocket -> skip CORS options
			return;
		}
		// Retrieve origin for CORS purposes and allowed headers:
		String origin = request.getHeaders().get(HttpHeader.ORIGIN);
		// Unlike addCorsHeaders, any non-null origin is echoed as-is and so enables credentials.
		// There is no OPTIONS status rewrite and no X-iizi header.
		String allowedOrigin = (origin == null) ? "*" : origin;
		String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
		// Credentials may not be allowed together with the wildcard '*' origin
		boolean setCorsCredentials = !"*".equals(allowedOrigin);
		HttpFields.Mutable headers = response.getHeaders();
		headers.put("Access-Control-Allow-Origin", allowedOrigin);
		headers.put("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
		headers.put("Access-Control-Allow-Headers", allowedHeaders);
		if (setCorsCredentials) {
			headers.put("Access-Control-Allow-Credentials", "true");
		}
		if (WSHelper.DEBUG) {
			ILog.INFO(CorsFilter.class, "Adding CORS response headers for request: " + request + " --> " + request.getHttpURI().asString());
		}
	}

	// ------------------------------------------------------------------
	// MEMBERS
	// ------------------------------------------------------------------

	/**
	 * Class constructor is private: instances are created by {@link #registerFilter(ServletContextHandler)}
	 */
	private CorsFilter() {
		// nothing to construct
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(FilterConfig filterConfig) {
		// No filter config required
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		applyCorsIfHttp(request, response, false);
		chain.doFilter(request, response);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		// there is nothing to destroy
	}

}
