package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ServletApiRequest;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Connector;

/**
 * Serves iiziApp.html with per-application customization and the "%%DEVEL%%" marker replaced,
 * passes targets accepted by the external pages handler to it, and leaves every other request to
 * DefaultServlet.
 */
class AppHtmlServlet extends DefaultServlet {
	private static final long serialVersionUID = 5108875590853595350L;

	/**
	 * the directory containing {@code iiziApp.html}
	 */
	private final String appDirectory;
	/**
	 * the handle on the iiziApp.html file
	 */
	private final File appHtmlFile;
	/**
	 * the external pages handler
	 */
	private final IExternalBrowserPages externalPages;
	/**
	 * the page context
	 */
	private final FileHandler pageContext;
	/**
	 * the cache of files processed and customized as HTML pages
	 */
	private final HashMap<File, String> htmlCache = new HashMap<>();

	/**
	 * @param appDirectory  the directory containing {@code iiziApp.html}
	 * @param externalPages the external pages handler
	 * @param pageContext   the page context
	 * @throws FileNotFoundException if {@code iiziApp.html} is missing
	 */
	AppHtmlServlet(String appDirectory, IExternalBrowserPages externalPages, FileHandler pageContext) throws FileNotFoundException {
		// The page must exist when the servlet is built, so a missing iiziApp.html stops server
		// setup instead of failing on every request.
		this.appHtmlFile = new File(appDirectory, "iiziApp.html");
		if (!this.appHtmlFile.isFile()) {
			throw new FileNotFoundException("File not found: " + this.appHtmlFile.getAbsolutePath());
		}
		this.appDirectory = appDirectory;
		this.externalPages = externalPages;
		this.pageContext = pageContext;
	}

	/**
	 * Invoked by Jetty during registration of this Servlet into a Servlet Context Handler, passing in information about the configuration that can be passed in to Servlet configuration.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Handles {@code GET} requests as follow:
	 * <ul>
	 * <li>{@code GET /iiziApp.html}: process the docroot file {@code iiziApp.html}.</li>
	 * <li>{@code GET /<webpath>}: handle targets accepted by the external pages handler.</li>
	 * <li>{@code GET /<webpath>}: serve all other pages by leaving the file path intact.</li>
	 * </ul>
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String target = request.getRequestURI();

		// retrieve the port configuration of the connector serving this request
		ServletContextHandler.ServletRequestInfo requestInfo;
		Connector connector;
		// The port config is only reachable through Jetty's request wrappers and a connector
		// implementing IServerConnector. If any link of this chain does not match, both special
		// cases are skipped and even /iiziApp.html goes to the default servlet.
		if (request instanceof ServletApiRequest apiRequest
				&& (requestInfo = apiRequest.getServletRequestInfo()) instanceof ServletContextRequest contextRequest
				&& (connector = contextRequest.getConnectionMetaData().getConnector()) instanceof IServerConnector serverConnector) {
			PortConfig portConfig = serverConnector.getPortConfig();

			// getRequestURI excludes the query string, so "/iiziApp.html?app=x&lang=y" still
			// matches here.
			if ("/iiziApp.html".equals(target)) {
				// Special case: meta substitution of iiziApp.html (cached)
				writeAppHtml(portConfig, request, response);
				return;
			}

			// Case of external web server: process external request to handle
			if (serveExternalPage(target, portConfig, request, response)) {
				return;
			}
		}

		// Case of default behavior: let servlet handling the request
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Start..> No matching servlet, proceeding to default: " + target);
		}
		super.doGet(request, response);
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Stop...< No matching servlet, proceeding to default: " + target + " - status = " + response.getStatus());
		}
	}

	/**
	 * Send the external file if the Servlet has an external file handler and this file is managed by it
	 * @param target     the request URI
	 * @param portConfig the connector port config details
	 * @param request    the servlet request
	 * @param response   the servlet response
	 * @return {@code true} if handled
	 * @throws IOException if sending an error response fails
	 */
	private boolean serveExternalPage(String target, PortConfig portConfig, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (WSHelper.DEBUG) {
				ILog.INFO(externalPages.getClass(), "ExtPages --> Checking if target is processed: {}", target);
			}

			if (externalPages.isTargetValid(portConfig, target)) {
				if (WSHelper.DEBUG) {
					ILog.INFO(externalPages.getClass(), "ExtPages --> Handling target: {}", target);
				}

				// Content type and charset must be set before getWriter, or the writer would not
				// encode as UTF-8.
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());

				// let the external pages handler write the page; the writer stays open, since closing it
				// would commit the response before a failure could send its status
				PrintWriter writer = response.getWriter();
				externalPages.print(portConfig, writer, appDirectory, target, request, response);

				if (WSHelper.DEBUG) {
					ILog.INFO(externalPages.getClass(), "ExtPages --> Sent response to {}", target);
				}

				return true;
			}

		} catch (FileNotFoundException exc) {
			// Every failure counts as handled, so the default servlet never also tries to serve
			// the same target.
			ILog.SEVERE(externalPages.getClass(), "ExtPages --> File not found processing web server response for request {}", new Object[] { target, exc });
			response.sendError(HttpServletResponse.SC_NOT_FOUND, exc.getMessage());
			return true;

		} catch (IOException exc) {
			ILog.SEVERE(externalPages.getClass(), "ExtPages --> Failed sending web server response for request {}", new Object[] { target, exc });
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getMessage());
			return true;

		} catch (Throwable exc) {
			ILog.SEVERE(externalPages.getClass(), "ExtPages --> Failed sending web server response for request {}", new Object[] { target, exc });
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getMessage());
			return true;
		}
		if (WSHelper.DEBUG) {
			ILog.INFO(externalPages.getClass(), "ExtPages --> Request not handled: {}", target);
		}
		return false;
	}

	/**
	 * Implements the iiziApp page servlet (renders HTML meta substitution by streaming result as UTF-8).
	 *
	 * @param portConfig the connector port config details
	 * @param request    the servlet request
	 * @param response   the servlet response
	 * @throws ServletException on servlet failure
	 * @throws IOException      on servlet failure
	 */
	private void writeAppHtml(PortConfig portConfig, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File processedAppPage = null;
		// Special case: customized pages for each application (in cached)
		String appID = request.getParameter("app"); // application ID

		if (appID != null && !appID.isEmpty()) {
			String lang = request.getParameter("lang");
			processedAppPage = externalPages.getCustomizedAppHTML(appHtmlFile, appID, lang);
			if (WSHelper.DEBUG) {
				ILog.WARNING(getClass(), "Processing customized iiziApp.html: appID=" + appID + //
						", lang=" + (lang != null ? lang : "<none>"));
			}
		} else if (WSHelper.DEBUG) {
			ILog.WARNING(getClass(), "Processing non-customized iiziApp.html: using default");
		}

		// The shared iiziApp.html is used when there is no app parameter, or when the handler
		// returns null for that application.
		if (processedAppPage == null) {
			// Special case: meta substitution of iiziApp.html (cached)
			processedAppPage = appHtmlFile;
		}

		String webHTML;
		// Each distinct file is read once and kept for the servlet's lifetime, so later edits on
		// disk are not served. The lock makes concurrent first requests read the file only once.
		synchronized (htmlCache) {
			webHTML = htmlCache.get(processedAppPage);
			if (webHTML == null) {
				// Files.readString decodes as UTF-8 and throws on malformed bytes. The development
				// flag is read only when the page is first loaded into the cache.
				webHTML = Files.readString(processedAppPage.toPath()).replace("%%DEVEL%%", SystemConfig.isDevelopmentMode ? "Development " : "");
				htmlCache.put(processedAppPage, webHTML);
			}
		}
		response.setContentType("text/html;charset=utf-8");
		response.setCharacterEncoding(StandardCharsets.UTF_8);
		// Last-Modified is taken from the file on disk, while the body may come from the cache.
		// File.lastModified gives 0 when the file no longer exists.
		response.setDateHeader(HttpHeader.LAST_MODIFIED.asString(), processedAppPage.lastModified());
		response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "no-cache");

		// Closing the stream completes the response.
		try (OutputStream os = response.getOutputStream()) {
			os.write(webHTML.getBytes(StandardCharsets.UTF_8));
		}
	}
}
