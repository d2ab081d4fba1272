package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.text.KString;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;

public class RunConfigurationWebServer implements IWebServerCompression, IWebServerDirectoryMapper {

	/**
	 * The lengths of the custom and customized root path prefixes.
	 */
	static final int customRootPrefixLength = "/$iiziRunCustom.root$/".length();
	static final int customizedRootPrefixLength = "/$iiziRunCustomized.root$/".length();
	private static final String[] releaseRootKeys = new String[] { "release.dojo.root", "release.jquery.file" };
	private static final String[] rootKeys = new String[] { "dojo.root", "release.dojo.root", "jquery.file",
			"release.jquery.file", "iiziRunDevel.root", "iiziRunCustom.root", "iiziRunCustomized.root" };

	/**
	 * The jetty server.
	 */
	public volatile Server server;

	/**
	 * The jetty server thread. A null value indicates that the server is not
	 * started.
	 */
	private volatile Thread serverThread;

	/**
	 * The bundle root directory.
	 */
	private final String rootPath;

	/**
	 * The cross directory aliases: alias to target directory.
	 */
	private final Map<String, File> directoryAliases = new ConcurrentHashMap<String, File>();

	/**
	 * The cross directory redirections: known file or directory to ultimate
	 * target file or directory.
	 */
	private final Map<String, File> fileRedirections = new ConcurrentHashMap<String, File>();

	/**
	 * The cross directory redirections: known file or directory target file to
	 * specified target file or directory.
	 */
	private final Map<File, File> fileToFileRedirections = new ConcurrentHashMap<File, File>();

	/**
	 * The file provider used by the file handler.
	 */
	private final IWSFileProviderServer fileProvider;

	/**
	 * The uploader service, if available; otherwise, null.
	 */
	private final IWSUploaderService uploaderService;

	/**
	 * The statistics handler.
	 */
	private volatile StatisticsHandler statisticsHandler;

	/**
	 * The port configurations.
	 */
	private volatile PortConfig[] portConfigs;

	/**
	 * The currently active servlet handler that dispatches requests to the
	 * servlets registered using the {@link #registerServlet(String, HttpServlet)}
	 * and {@link #unregisterServlet(String, HttpServlet)} methods.
	 */
	private static IndexHandler activeServletHandler;


	/**
	 * Reads a redirect file and resolves its path entry.
	 *
	 * @param bundleRoot
	 *            The bundle root directory of the file.
	 *
	 * @param redirectFile
	 *            The file that redirects to a path entry.
	 * @return The canonical redirected file; its name is a path to a file or a
	 *         directory. It is not null.
	 * @throws FileNotFoundException
	 *             When the redirect file could not be found.
	 * @throws IOException
	 *             When an input/output exception occurred.
	 */
	private static File resolveRedirectFile(File bundleRoot, File redirectFile) throws IOException {
		// On '/' separator platforms the last non-comment line of the file wins; elsewhere only
		// the first non-comment line is used.
		return readRedirectTarget( bundleRoot, redirectFile, File.separatorChar == '/' );
	}

	// Reads a redirect file and resolves its path entry. Streams are
	// opened and closed in the same method.
	static File readRedirectTarget(File bundleRoot, File redirectFile, boolean ignoreCommentsAfterTarget )
			throws IOException {
		try( BufferedReader br = new BufferedReader(
				new InputStreamReader( new FileInputStream( redirectFile ), StandardCharsets.UTF_8 ) ) ) {

			// Skips comments
			String line;
			// Lines starting with ';' are comments; a file with only comments, or an empty file,
			// is an error and no redirection is recorded.
			while( true ) {
				line = br.readLine();
				if( line == null ) {
					throw new IOException( "\"" + redirectFile.getPath()
							+ "\" file does not contain a file or directory name" );
				}
				if( !line.startsWith( ";" ) )
					break;
			}
			// Only the first later non-comment line replaces the target; any lines after it are
			// ignored.
			if( ignoreCommentsAfterTarget ) {
				// The next non-comment line, if any, replaces the first one
				while( true ) {
					final String nextLine = br.readLine();
					if( nextLine == null ) {
						break;
					}
					if( !nextLine.startsWith( ";" ) ) {
						line = nextLine;
						break;
					}
				}
			}

			final File given = new File( line );
			// The line is tried as given first, so an absolute path or one relative to the working
			// directory wins over the bundle-relative path.
			final File target = given.exists() ? given : new File( bundleRoot, line );
			if( !target.exists() )
				throw new IOException( "\"" + redirectFile.getPath() + "\" file specified the file or directory \""
						+ line + "\" that does not exist" );

			// Canonical form resolves symbolic links and "..", so map lookups compare resolved
			// locations.
			return target.getCanonicalFile();
		}
	}


	/**
	 * @return The port configurations as specified in the last invocation of
	 *         {@link #startWebServer(IExternalBrowserPages, WebSocketAcceptor, IServerSettings, Callable)};
	 *         null when the web server is not started.
	 */
	public PortConfig[] getPortConfigurations() {
		return portConfigs;
	}


	/**
	 * Initialize the HTTP web server.
	 *
	 * @param rootPath
	 *            The root file name that represents the bundle becoming the
	 *            resource base of the HTTP server.
	 * @param serverFileProvider
	 *            The file service that is used for all (host) file operations
	 *            performed by the HTTP server that responds to incoming requests.
	 * @param uploaderService
	 *            The uploader service, null if not provided.
	 * @param bundleConfigParameters
	 *            The initial directory aliases.
	 *
	 */
	public RunConfigurationWebServer(String rootPath, IWSFileProviderServer serverFileProvider,
			IWSUploaderService uploaderService, Map<String, File> bundleConfigParameters ) {
		this.rootPath = rootPath;
		fileProvider = serverFileProvider;
		this.uploaderService = uploaderService;

		directoryAliases.putAll( bundleConfigParameters );
	}



	public File getWebServerMapping(String targetService) {
		return fileRedirections.get( targetService );
	}

	public File getWebServerDirectoryAlias(String alias) {
		return directoryAliases.get( alias );
	}


	/**
	 * Starts the Jetty web server.
	 *
	 * @param authenticationPolicy
	 *            The authentication policy.
	 * @param webSocketHandler
	 *            The WebSocket request handler.
	 * @param settings
	 *            The server settings.
	 * @param additionalJettyInitializer
	 *            The additional initializer, used to add additional servlets and
	 *            handlers.
	 * @return The bound port configuration(s).
	 * @throws IOException
	 *             when the server could not be started.
	 */
	public synchronized PortConfig[] startWebServer(final IExternalBrowserPages authenticationPolicy,
			final WebSocketAcceptor webSocketHandler, final IServerSettings settings,
			final Callable<Void> additionalJettyInitializer ) throws IOException {
		// A running server thread is only interrupted here; the new server is built without
		// waiting for the old one to stop.
		if( serverThread != null ) {
			serverThread.interrupt();
		}

		// One-element array so WSHelper.createServer can hand back the status code of the redirect
		// to HTTPS; zero or less means no HTTPS redirect is installed.
		final int[] hardRedirect = new int[1];
		final ArrayList<PortConfig> portConfigsLocal = new ArrayList<PortConfig>();
		final Server server = WSHelper.createServer( settings, portConfigsLocal, hardRedirect );
		// Published before the server starts, so getPortConfigurations returns these ports even if
		// the start later fails.
		portConfigs = portConfigsLocal.toArray( new PortConfig[portConfigsLocal.size()] );

		File rootDir = new File( rootPath ).getAbsoluteFile();

		// Determining redirection from "aliases". 1) Server provided aliases.

		fileRedirections.clear();
		// Release mode only resolves the release keys; development mode also loads the
		// development, custom and customized roots.
		for (String rootKey : (SystemConfig.isDevelopmentMode ? rootKeys : releaseRootKeys)) {
			File rm = new File( rootDir, rootKey );
			try {
				rm = resolveRedirectFile( rootDir, rm );
				fileRedirections.put( rootKey, rm );
			}
			catch( IOException ioex ) {
				// The three iiziRun roots are optional and only warn; a missing standard root is
				// logged as severe but startup still goes on.
				if( rootKey.equals( "iiziRunDevel.root" ) ) {
					ILog.WARNING( this.getClass(), "Failed loading iiziRun Developer root redirection file '"
							+ rm.getPath() + "', ignoring it: " + ioex.getMessage() );
				}
				else if( rootKey.equals( "iiziRunCustom.root" ) ) {
					ILog.WARNING( this.getClass(), "Failed loading iiziRun Custom root redirection file '"
							+ rm.getPath() + "', ignoring it: " + ioex.getMessage() );
				}
				else if( rootKey.equals( "iiziRunCustomized.root" ) ) {
					ILog.WARNING( this.getClass(), "Failed loading iiziRun Customized root redirection file '"
							+ rm.getPath() + "', ignoring it: " + ioex.getMessage() );
				}
				else {
					ILog.SEVERE( this.getClass(), "Failed loading root redirection file '" + rm.getPath()
							+ "', ignoring it: " + ioex.getMessage() );
				}
			}
		}


		/*
		 * 2) Additional provided aliases.
		 */
		// Initialization of additional servlets and handlers.
		try {
			// Runs after the root redirections are loaded and before the handlers are built.
			// Checked exceptions other than IOException are wrapped so callers see one exception
			// type.
			additionalJettyInitializer.call();
		}
		catch( IOException ioex ) {
			throw ioex;
		}
		catch( Exception ex ) {
			throw new IOException( ex.getMessage(), ex );
		}

		// With no index.html in the bundle root, the server-mode page is listed first and
		// index.html stays as the fallback.
		final String[] indexPages = new File( rootDir, "index.html" ).isFile() ? new String[] { "index.html" }
				: new String[]{ RunMode.isServerRunDevelopmentMode() ? "index-devel-server.html" : "index-prod-server.html",
						"index.html" };
		final boolean dirAllowed = settings.isDirectoryListingAllowed();

		final boolean useGzip = settings.useGzip();

		// Servlet and servlet holder

		activeServletHandler = new IndexHandler( indexPages, rootDir, BrowserAccessHelper.newRefusedFilter( authenticationPolicy ) );
		activeServletHandler.setInitParameter( "dirAllowed", Boolean.toString( dirAllowed ) );
		activeServletHandler.setInitParameter( "etags", "true" );
		activeServletHandler.setInitParameter( "stylesheet", "/iz/css/dir.css" );
		if( useGzip ) {
			activeServletHandler.setInitParameter( "gzip", "true" );
			// With gzip on, the handler also serves ready-made ".br" and ".gz" siblings of a
			// requested file.
			activeServletHandler.setInitParameter( "precompressed", "br=.br,gzip=.gz" );
		}

		final FileHandler fileHandler = new FileHandler( rootPath, dirAllowed, directoryAliases, fileRedirections,
				fileToFileRedirections, fileProvider, authenticationPolicy );
		final ServletHolder holderOnServlet = WSHelper.defaultServlet( rootPath, dirAllowed, useGzip, authenticationPolicy,
				fileHandler );
		activeServletHandler.addServlet( holderOnServlet, "/" );

		WebSocketMapper.install( activeServletHandler, webSocketHandler);

		/*
		 * Handler tree:
		 *
		 * Handler.Sequence(
		 * 		[0]: FileHandler - provides and receive files to or from the user,
		 * 		[1]: optional upload handler if the uploader service has file upload enabled,
		 * 		[2]: IndexHandler to provide HTML pages and registered servlets,
		 * 		[3]: invariable DefaultHandler built in the Jetty implementation),
		 * wrapped by the AppDirectoryHandler top handler.
		 */

		final Handler.Sequence sequence = new Handler.Sequence( false, List.of() );
		// Order matters: the sequence tries each handler in turn, so the file handler sees
		// requests before the upload, index and default handlers.
		sequence.addHandler( fileHandler );

		// The upload handler uses its own servlet handler for the "upload" path.
		if( uploaderService != null && uploaderService.isFileUploadEnabled() ) {
			final ServletHolder uploadHolder = new ServletHolder( new UploadServlet( uploaderService ) );
			final ServletContextHandler uploadHandler = new ServletContextHandler( "/|izupload", false, false );
			final String directoryPath = uploaderService.getFileUploadStagingDirectory();
			final long maxFileSizeMeg = uploaderService.getMaximumUploadFileSize();
			// Size is in decimal megabytes: 5 becomes 5,000,000 bytes, and the whole request may
			// be up to 16 files' worth, 80,000,000 bytes. A 0 file-size threshold writes every
			// part to the staging directory.
			final long maxFileSize = 1000000 * maxFileSizeMeg;
			uploadHolder.getRegistration()
					.setMultipartConfig( new MultipartConfigElement( directoryPath, maxFileSize, 16 * maxFileSize, 0 ) );
			uploadHandler.addServlet( uploadHolder, "/" );
			sequence.addHandler( uploadHandler );
		}

		sequence.addHandler( activeServletHandler );
		// Must stay last, since it answers anything the earlier handlers leave unhandled.
		sequence.addHandler( new DefaultHandler() ); // Provides the favicon.ico and an HTML 404 error page

		final AppDirectoryHandler topHandler = new AppDirectoryHandler( rootPath, authenticationPolicy, sequence );
		// Compression wraps the whole application tree, but the HTTPS redirect and statistics sit
		// outside it.
		final Handler handlerToUse = useGzip ? WSHelper.addCompression( topHandler ) : topHandler;

		final int redirectCode = hardRedirect[0];
		final Handler handlerFinal;

		if (redirectCode <= 0) {
			handlerFinal = handlerToUse;
		} else {
			// Redirects non-secure requests to the HTTPS port
			final SecuredRedirectHandler srh = new SecuredRedirectHandler(redirectCode);
			srh.setHandler(handlerToUse);
			handlerFinal = srh;
		}

		statisticsHandler = new StatisticsHandler(handlerFinal);

		server.getTail().setHandler( statisticsHandler );


		/*
		 * Configures request log destination when at least one log retaining day is
		 * specified.
		 */
		final int retainDays = settings.getWSLogsRetainDays();
		// Request logging is off when zero or fewer retain days are set, or when no log directory
		// is given.
		if( retainDays > 0 ) {
			String requestLogDirectory = settings.getWSLogDirectory();
			if( requestLogDirectory != null ) {
				final RequestLogWriter writer = new RequestLogWriter(
						new File( requestLogDirectory, "http-yyyy_MM_dd.request.log" ).toString() );
				writer.setRetainDays( retainDays );
				writer.setTimeZone( "GMT" );
				final CustomRequestLog logger = new CustomRequestLog(writer, "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"");
				server.setRequestLog( new MaskingRequestLog( logger ) );
			}
		}


		// The callback clears the server field when the thread ends, unless a later start has stored
		// its own server there. The field is only set after a successful start.
		this.serverThread = WSHelper.startServer( server, () -> {
			synchronized( this ) {
				if( this.server == server ) this.server = null;
			}
		} );
		if( serverThread == null ) {
			throw new IOException( "Failed starting web server thread" );
		}
		ILog.INFO( this.getClass(), "Web server ready, root \"" + rootPath + "\"" );
		this.server = server;

		return portConfigs;
	}




	public boolean stopWebServer(long timeoutMs) {
		// Uses the server and thread of the last start; both may be null before a start.
		return WSHelper.stopServer( server, serverThread, timeoutMs );
	}

	public boolean registerServlet(String mappings, HttpServlet servlet) {
		// Read once into a local, so the handler checked for null is the same one that is called.
		IndexHandler sh = activeServletHandler;
		return sh != null && sh.registerServlet( mappings, servlet );
	}

	public boolean unregisterServlet(String mappings, HttpServlet servlet) {
		IndexHandler sh = activeServletHandler;
		return sh != null && sh.unregisterServlet( mappings, servlet );
	}

	public void addFileRedirection(String fileName, File targetFile) {
		fileRedirections.put( fileName, targetFile );
	}

	public void addFileRedirection(File fileName, File targetFile) {
		fileToFileRedirections.put( fileName, targetFile );
	}

	/**
	 * Adds or replaces a cross directory alias.
	 *
	 * @param directoryAlias
	 *            The directory alias.
	 * @param directory
	 *            The target directory, which exists and is a directory.
	 * @return The previously installed directory for the directory alias; or null
	 *         if there is no previous setting.
	 * @throws FileNotFoundException
	 *             When there is no directory for the directory path.
	 * @throws IOException
	 *             When an I/O exception occurs on the directory path.
	 */
	@Override
	public File addDirectoryMapping(String directoryAlias, File directory) throws FileNotFoundException, IOException {
		if( !directory.isDirectory() )
			throw new FileNotFoundException( "Directory '" + directory + "' does not exist or is not a directory" );
		// Checked before canonicalizing, so a link to a directory is accepted and the resolved
		// target is stored.
		directory = directory.getCanonicalFile();
		return directoryAliases.put( directoryAlias, directory );
	}



	/**
	 * The handler is read once into a local because a later start can replace it.
	 */
	public KString getStatistics() {
		final StringBuilder sb = new StringBuilder( "Statistics:" );
		try {
			final StatisticsHandler statHandler = statisticsHandler;
			if( statHandler != null ) {
				statHandler.dump( sb, "\n - " );
			}
			else {
				sb.append( "\n\n*** Web server is not started ***" );
			}
		}
		catch( IOException ioex ) {
			ILog.WARNING( this.getClass(), "Failed getting web server statistics", ioex );
			sb.append( "\n\n*** Failed getting web server statistics: " + ioex );
		}
		return KString.newPlainKString( sb.toString() );
	}

}
