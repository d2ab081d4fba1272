package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;

/**
 * The embedded Jetty web server: binds the configured ports and installs the handlers of the web root.
 */
public class IntegratedWebServer implements IWebServerCompression {
    
    /** Index file names of the web root. */
    private final static String[] INDEX_FILES = { "index-devel-IDE.html", "index.html" };
    
    
    // FIELDS //////////////////////////////////////////////////////////////////////////////////////
    
    volatile Server server;
    private volatile Thread serverThread;
    private volatile String externalUrl;
    private int webServerPort;
    private int secureWebServerPort;
    private int http3Port;
    /**
     * -1 means no start has bound yet or the last one failed.
     */
    private int boundOffset = -1;
    /** Why the last start failed, {@code null} at success. */
    private volatile String startFailure;
    /**
     * Whether remote designer editing is allowed, {@code null} for no Remote Designer handler.
     */
    private volatile BooleanSupplier remoteDesignerAllowed;
    /** File redirections by path. */
    private final Map<String, File> fileRedirections;
    /** File redirections by file. */
    private final Map<File, File> fileRedirectionsByFile = new ConcurrentHashMap<>();
    private final String          webRoot;
    private IExternalBrowserPages browserPages;
    private IWSFileProviderServer fileProviderServer;
    private WebSocketAcceptor     webSocketAcceptor;
    private final File            baseDirectory;
    
    // constructors ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Construction.
     *
     * @param baseDirectory Base directory handed to the server creation.
     * @param fileRedirections File redirections by path.
     * @param webRoot Root directory of the web server.
     */
    public IntegratedWebServer (File baseDirectory, Map<String, File> fileRedirections, String webRoot) {
        this.baseDirectory = baseDirectory;
        this.fileRedirections = fileRedirections;
        this.webRoot = webRoot;
    }//Constructor
    
    
    // start & stop ////////////////////////////////////////////////////////////////////////////////
    
    public synchronized int startWebServer (IExternalBrowserPages browser,
                                            IWSFileProviderServer fileProviderServer,
                                            WebSocketAcceptor webSocketAcceptor,
                                            String externalUrl,
                                            PortConfig[] ports, KeyStore keyStore, String passWD,
                                            boolean useCompression) {
        // A one-element array of 0 makes the single offset whose mapping always returns the given
        // ports.
        return startWebServer(browser, fileProviderServer, webSocketAcceptor, externalUrl,
                              new int[1], offset -> ports, keyStore, passWD, useCompression);
    }//startWebServer
    
    /**
     * Starts the web server on the first offset of {@code offsets} whose port configurations bind.
     *
     * @return The bound HTTP port, or 0 when the start failed (see {@link #getStartFailure()}).
     */
    public synchronized int startWebServer (IExternalBrowserPages browser,
                                            IWSFileProviderServer fileProviderServer,
                                            WebSocketAcceptor webSocketAcceptor,
                                            String externalUrl,
                                            int[] offsets, IntFunction<PortConfig[]> portsForBase, KeyStore keyStore, String passWD, boolean useCompression) {
        this.browserPages          = browser;
        this.fileProviderServer    = fileProviderServer;
        this.webSocketAcceptor     = webSocketAcceptor;
        this.externalUrl           = externalUrl;
        // The ports are cleared first, so after any failed start the getters answer 0.
        http3Port = secureWebServerPort = webServerPort = 0;
        boundOffset = -1;
        startFailure = null;
        // The previous server thread is only interrupted, not joined, before the new server is
        // bound.
        if (serverThread != null)
            serverThread.interrupt();
        // An empty offset array is the only case checked before the loop; a mapping that returns
        // null or no ports for every offset ends in the "no port could be bound" failure below.
        if (offsets.length == 0) {
            ILog.WARNING(this.getClass(), "Missing port configurations for web server using root \"" + webRoot + "\"");
            startFailure = "no port configuration";
            return 0;
        }
        // try the offsets in order, the first server that binds is used
        StringBuilder failures = new StringBuilder();
        Server newServer = null;
        PortConfig[] bound = null; int boundBase = -1; boolean bindSoftFail = false; int altBase = -1;
        for (int base: offsets) {
            PortConfig[] trial = portsForBase.apply(base);
            if ((trial != null) && (trial.length != 0)) {
                // The first pass creates the server with HTTP/3; only the retry below leaves it
                // out.
                Server s = WSHelper.createServer(trial, baseDirectory, keyStore, passWD, true);
                if (s == null) {
                    appendFailure(failures, trial, "the server could not be created");
                    continue;
                }
                WSHelper.BindResult r = WSHelper.tryBind(s);
                if (r.isBound()) { newServer = s; bound = trial; boundBase = base; break; }
                // A server that did not bind is disposed of at once, so no trial keeps its ports
                // open while the next offset is tried.
                WSHelper.disposeServer(s);
                appendFailure(failures, trial, r.getFailure());
                // Only the first retryable offset gets the second try; later retryable ones are
                // only logged.
                if (r.isRetryable() && (altBase < 0))
                    altBase = base; //first offset worth a second try
            }
        }//for all
        // second try at that offset, without HTTP/3
        if ((newServer == null) && (altBase >= 0)) {
            PortConfig[] trial = portsForBase.apply(altBase);
            // The retry without HTTP/3 binds only the TCP ports, for the case where only the UDP
            // port was held.
            Server s = WSHelper.createServer(trial, baseDirectory, keyStore, passWD, false);
            WSHelper.BindResult r = (s != null) ? WSHelper.tryBind(s)
                    : new WSHelper.BindResult("the server could not be created", false);
            if (r.isBound()) {
                newServer = s; bound = trial; boundBase = altBase; bindSoftFail = true;
            } else {
                if (s != null) WSHelper.disposeServer(s);
                appendFailure(failures, trial, r.getFailure());
            }
        }
        if (newServer == null) {
            startFailure = failures.toString();
            ILog.SEVERE(this.getClass(), "Failed starting web server using root \"" + webRoot + "\": no port could be bound: " + startFailure);
            return 0;
        }
        // record the bound ports
        int httpPort = 0;
        for (Connector c: newServer.getConnectors())
            if ((c instanceof IServerConnector sc) && (c instanceof NetworkConnector nc)) {
                PortConfig pc = sc.getPortConfig();
                // The actual port is recorded in the port configuration, which matters when a
                // configured port of 0 lets the system pick one.
                pc.setBoundPort(nc.getLocalPort());
                if (pc.isHTTPS) {
                    // With several connectors of one kind, only the first bound port is kept.
                    if (secureWebServerPort == 0) secureWebServerPort = pc.getLocalPort();
                } else if (httpPort == 0) webServerPort = httpPort = pc.getLocalPort();
            } else if (c instanceof QuicheServerConnector qc) {
                if (http3Port == 0)
                    http3Port = qc.getLocalPort();
            }
        // describe the bound server
        StringBuilder desc = new StringBuilder();
        String bind = null;
        for (PortConfig pc: bound) {
            if (desc.length() > 0) desc.append(", ");
            desc.append(pc.isHTTPS ? "HTTPS " : "HTTP ").append(pc.getLocalPort());
            if (pc.isHTTPS && (http3Port > 0))
                desc.append(" (HTTP/3 on UDP ").append(http3Port).append(')');
            // When several configurations name a bind address, the description shows only the last
            // one.
            if ((pc.bind != null) && !pc.bind.isEmpty())
                bind = pc.bind;
        }
        desc.append(bind != null ? ", bound to " + bind : ", bound to all interfaces");
        // handlers of the web root
        BiPredicate<String, String> accessFilter = BrowserAccessHelper.newRefusedFilter(browser);
        var indexHandler = new IndexHandler(INDEX_FILES, new File(this.webRoot), accessFilter);
        FileHandler fileHandler;
        try {
            fileHandler = new FileHandler(this.webRoot, true, Map.of(), fileRedirections, fileRedirectionsByFile, fileProviderServer, browser, SystemConfig.isDevelopmentMode, accessFilter);
        } catch (FileNotFoundException e) {
            ILog.SEVERE(this.getClass(), "Index file not found for web server", e);
            return abortStart(newServer, "index file not found");
        }
        try {
            // The servlet is attached at "/" after the file handler exists, because it is handed
            // the file handler.
            indexHandler.addServlet(WSHelper.defaultServlet(webRoot, true, useCompression, browser, fileHandler), "/");
        } catch (FileNotFoundException e) {
            ILog.SEVERE(this.getClass(), "Index file not found for web server", e);
            return abortStart(newServer, "index file not found");
        }//try
        // web socket endpoint
        WebSocketMapper.install(indexHandler, webSocketAcceptor);
        // handler chain, wrapped for compression when enabled
        var sequence = new Handler.Sequence(false, List.of());
        BooleanSupplier remoteDesigner = remoteDesignerAllowed;
        // The supplier is read once, so a change during this start takes effect at the next start
        // only.
        if (remoteDesigner != null)
            sequence.addHandler(new RemoteDesignerHandler(remoteDesigner));
        sequence.addHandler(fileHandler);
        sequence.addHandler(indexHandler);
        // DefaultHandler must stay last, as it answers every request the handlers before it have
        // not taken.
        sequence.addHandler(new DefaultHandler()); //last
        newServer.getTail().setHandler(useCompression ? WSHelper.addCompression(sequence) : sequence);
        // The callback clears the server field when the server thread ends, unless a later start
        // has stored its own server there.
        final Server started = newServer;
        serverThread = WSHelper.startServer(newServer, () -> { synchronized (this) { if (server == started) server = null; } });
        if (serverThread == null) {
            http3Port = secureWebServerPort = webServerPort = 0;
            boundOffset = -1;
            startFailure = desc + ": the server failed starting, see the Console";
            WSHelper.disposeServer(newServer);
            ILog.SEVERE(this.getClass(), "Failed starting web server using root \"" + webRoot + "\"");
            return 0;
        }
        if (bindSoftFail)
            ILog.WARNING(this.getClass(), "HTTP/3 is off: its UDP port was held at every offset tried (" + failures + ")");
        ILog.INFO(this.getClass(), "Web server started: " + desc + ", for root \"" + webRoot + "\"");
        // The server field is set only after a successful start, so a failed start leaves it as
        // the callback or the previous start left it.
        server = newServer;
        boundOffset = boundBase;
        return httpPort;
    }//startWebServer
    
    /** Stops whatever part of an aborted start bound already. */
    private int abortStart (Server s, String why) {
        // Closing the connectors before disposal releases ports already bound by tryBind even if
        // disposal fails.
        for (Connector c: s.getConnectors())
            if (c instanceof NetworkConnector nc)
                try { nc.close(); } catch (Throwable t) {
                    ILog.WARNING(this.getClass(), "Failed closing a connector: " + t);
                }
        WSHelper.disposeServer(s);
        http3Port = secureWebServerPort = webServerPort = 0;
        boundOffset = -1;
        startFailure = why;
        return 0;
    }//abortStart
    
    /** Appends a {@code "HTTPS 8443, HTTP 8080: <reason>"} entry to the {@code " | "}-separated line of a failed start. */
    private static void appendFailure (StringBuilder desc, PortConfig[] trial, String why) {
        if (desc.length() > 0) desc.append(" | ");
        int n = 0;
        for (PortConfig pc: trial)
            desc.append((n++ != 0) ? ", " : "").append(pc.isHTTPS ? "HTTPS " : "HTTP ").append(pc.port);
        desc.append(": ").append(why);
    }//appendFailure
    
    /** Sets the Remote Designer supplier, used by every future start. */
    public void setRemoteDesignerAllowed (BooleanSupplier allowed) {
        this.remoteDesignerAllowed = allowed;
    }//setRemoteDesignerAllowed
    
    /** {@code null} at a successful start, else why {@link #startWebServer} failed. */
    public String getStartFailure () {
        return startFailure;
    }//getStartFailure
    
    /**
     * The offset the last successful start bound, -1 before the first or after a failed one.
     */
    public synchronized int getBoundOffset () {
        return boundOffset;
    }//getBoundOffset
    
    /**
     * HTTP/3 UDP port of the server, else 0.
     */
    public synchronized int getHttp3Port () {
        return http3Port;
    }//getHttp3Port
    
    /** The external server URL given at the start. */
    public String getExternalServerURL () {
        return externalUrl;
    }//getExternalServerURL
    
    /**
     * The bound HTTP port, else 0.
     */
    public synchronized int getWebServerPort () {
        return webServerPort;
    }//getWebServerPort
    
    /** The bound HTTPS port, else 0. */
    public synchronized int getSecureWebServerPort () {
        return secureWebServerPort;
    }//getSecureWebServerPort
    
    /**
     * Stops the server and waits for the server thread.
     *
     * @param timeoutMillis Number of milliseconds to wait.
     * @return The result of the stop.
     */
    public boolean stopWebServer (long timeoutMillis) {
        // The server field may be null after a failed start or after the server thread ended.
        return WSHelper.stopServer(server, serverThread, timeoutMillis);
    }//stopWebServer
    
    public void addFileRedirection (String localPath, File file) {
        fileRedirections.put(localPath, file);
    }//addFileRedirection
    
    public void addFileRedirection (File mapped, File resolved) {
        fileRedirectionsByFile.put(mapped, resolved);
    }//addFileRedirection
    
    /** Starts the web server again with the pages, file provider and web socket acceptor of the last start. */
    public synchronized int startAgainWebServer (String externalUrl, PortConfig[] ports, KeyStore keyStore, String passWD, boolean useCompression) {
        // Each start replaces the remembered pages, file provider and acceptor, so this reuses
        // those of the most recent start, successful or not.
        return startWebServer(browserPages, fileProviderServer, webSocketAcceptor,                   externalUrl, ports, keyStore, passWD, useCompression);
    }//startAgainWebServer
    
}//IntegratedWebServer
