/*
 * Builds, binds, starts and stops the embedded Jetty web server, and holds helpers for external
 * URLs, request hosts, static content and response compression. The static initializer reads
 * system properties once to fix the debug, Conscrypt, HTTP/2, HTTP/3 and WebSocket-extension
 * flags, and the connector factories below read those flags. Either createServer overload builds a
 * thread pool and one connector per port configuration; an HTTPS port with HTTP/3 also gets an
 * extra QUIC connector. A caller can then tryBind, and on failure disposeServer, before
 * startServer runs the server with a watcher thread that waits for it to end. stopServer removes
 * the lazily created QUIC working directory, stops the server and waits for that watcher thread.
 */
package com.galvedor.jetty;

import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;
import com.github.luben.zstd.util.Native;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.log.slf4j.LogBinder;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.compression.brotli.BrotliCompression;
import org.eclipse.jetty.compression.brotli.BrotliEncoderConfig;
import org.eclipse.jetty.compression.gzip.GzipCompression;
import org.eclipse.jetty.compression.gzip.GzipEncoderConfig;
import org.eclipse.jetty.compression.server.CompressionHandler;
import org.eclipse.jetty.compression.zstandard.ZstandardCompression;
import org.eclipse.jetty.compression.zstandard.ZstandardEncoderConfig;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.http3.server.HTTP3ServerConnectionFactory;
import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.quic.quiche.server.QuicheServerQuicConfiguration;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.compression.DeflaterPool;
import org.eclipse.jetty.util.compression.InflaterPool;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Every member is static, and the nested types are static too; the flags below are fixed when the
 * class initializes, so changing the system properties afterwards has no effect.
 */
public class WSHelper {

    /**
     * True only when the debug system property parses as true; any value other than true or false
     * (ignoring case) is quietly treated as false. The value is also passed to
     * LogBinder.setJettyDebug, and it switches the settings summary to its multi-line form with
     * cipher suites.
     */
    public static final boolean DEBUG;
    /**
     * Whether Conscrypt is the TLS provider for HTTPS connectors; true unless the property says
     * false or Conscrypt.checkAvailability fails on this platform.
     */
    private static final boolean useConscrypt;
    /**
     * Adds cleartext HTTP/2 to HTTP connectors and ALPN with HTTP/2 to HTTPS connectors; an absent
     * property enables it, while an unrecognised value disables it.
     */
    static final boolean useHttp2;
    /**
     * Can be true only when useHttp2 is true, and createHttpsConnector also needs its http3
     * argument before it adds a QUIC connector.
     */
    static final boolean useHttp3;
    /**
     * Defaults to true; an unrecognised value or a failure reading the property makes it false.
     */
    static final boolean useJettyWebSocketExtensions;

    static {
        // Collects one entry per flag; without debug the entries form one line with ", "
        // separators, with debug each entry goes on its own line.
        StringBuilder summary = new StringBuilder();
        // Boolean.parseBoolean accepts only "true" ignoring case, so values such as "yes" or "1"
        // reach the last branch and are disabled without a banner.
        String s = System.getProperty("iizi.jetty-debug");
        boolean enabled, isValid = false;
        if (Boolean.parseBoolean(s)) {
            enabled = true;
            isValid = true;
        } else if ("false".equalsIgnoreCase(s)) {
            enabled = false;
            isValid = true;
        } else {
            enabled = false;
        }
        // The banner is logged only for an explicit true or false; an absent or unrecognised value
        // leaves debug off without a message.
        if (isValid) {
            String action = enabled? "enabled ": "disabled";
            ILog.INFO(WSHelper.class, "Jetty Debug Mode will be " + action +
                "\n\n" +
                "   **********************************\n" +
                "   *                                *\n" +
                "   *  Jetty Debug will be " + action + "  *\n" +
                "   *                                *\n" +
                "   **********************************\n");
            if (enabled) summary.append("\n - Jetty debug mode = true");
        }
        LogBinder.setJettyDebug(enabled);
        DEBUG = enabled;
        // Reset for the Conscrypt check: enabled by default and not yet configured explicitly.
        isValid = false;
        enabled = true;
        // System.getProperty can throw, for example a SecurityException; in that case enabled
        // keeps its default of true.
        try {
            s = System.getProperty("iizi.conscrypt");
            if (s != null && !s.isEmpty()) {
                isValid = true;
                enabled = Boolean.parseBoolean(s);
                // An unrecognised value such as "on" is reported but, unlike the HTTP/2 and HTTP/3
                // cases, falls back to enabled; isValid is cleared so the info banner below is
                // skipped.
                if (!enabled && !s.equalsIgnoreCase("false")) {
                    ILog.SEVERE(WSHelper.class,
                        "ERROR in environment variable 'iizi.conscrypt'\n" +
                        "\n" +
                        "   *******************************************************\n" +
                        "   *                                                     *\n" +
                        "   *  ERROR in environment variable 'iizi.conscrypt'     *\n" +
                        "   *  ----------------------------------------------     *\n" +
                        "   *                                                     *\n" +
                        "   *  The environment variable 'iizi.conscrypt' must be  *\n" +
                        "   *  be 'true' or 'false'.                              *\n" +
                        "   *                                                     *\n" +
                        "   *  Conscrypt will be enabled for IIZI.                *\n" +
                        "   *                                                     *\n" +
                        "   *******************************************************\n"
                    );
                    enabled = true;
                    isValid = false;
                }
            }
        } catch (Throwable x) {
            ILog.SEVERE(WSHelper.class,
                "Failed retrieving the environment variable 'iizi.conscrypt': " +
                "Conscrypt will be enabled", x
            );
        }
        // Availability is probed only when Conscrypt would be used. The error is logged only when
        // the property was set explicitly, but isValid is then forced true, so the disabled banner
        // is shown in every case where the probe fails.
        if (enabled) try {
            Conscrypt.checkAvailability();
        } catch (Throwable x) {
            if (isValid) {
                ILog.SEVERE(WSHelper.class,
                    "Conscrypt is not available for this operating system.\n" +
                    "\n" +
                    "   ************************************************\n" +
                    "   *                                              *\n" +
                    "   *  Unsupported Operating System for Conscrypt  *\n" +
                    "   *  ------------------------------------------  *\n" +
                    "   *                                              *\n" +
                    "   *  Conscrypt will be disabled for IIZI.        *\n" +
                    "   *                                              *\n" +
                    "   ************************************************\n"
                );
            }
            enabled = false;
            isValid = true;
        }
        if (isValid) {
            String action = enabled? "enabled ": "disabled";
            ILog.INFO(WSHelper.class, "Conscrypt will be " + action +
                "\n\n" +
                "   ********************************\n" +
                "   *                              *\n" +
                "   *  Conscrypt will be " + action + "  *\n" +
                "   *                              *\n" +
                "   ********************************\n");
        }
        useConscrypt = enabled;
        // Without debug this entry opens the one-line summary, so the summary always holds at
        // least this entry.
        if (DEBUG) summary.append("\n - Use Conscrypt = " + enabled);
        else summary.append(" Conscrypt = " + enabled);
        isValid = false;
        enabled = true;
        try {
            s = System.getProperty("iizi.http2");
            if (s != null && !s.isEmpty()) {
                isValid = true;
                enabled = Boolean.parseBoolean(s);
                // Unlike Conscrypt, an unrecognised value here disables HTTP/2, and no banner
                // follows because isValid is cleared.
                if (!enabled && !s.equalsIgnoreCase("false")) {
                    ILog.SEVERE(WSHelper.class,
                        "ERROR in environment variable 'iizi.http2'\n" +
                        "\n" +
                        "   ************************************************\n" +
                        "   *                                              *\n" +
                        "   *  ERROR in environment variable 'iizi.http2'  *\n" +
                        "   *  ------------------------------------------  *\n" +
                        "   *                                              *\n" +
                        "   *  The environment variable 'iizi.http2' must  *\n" +
                        "   *  be 'true' or 'false'.                       *\n" +
                        "   *                                              *\n" +
                        "   *  HTTP/2 will be disabled for IIZI.           *\n" +
                        "   *                                              *\n" +
                        "   ************************************************\n"
                    );
                    enabled = false;
                    isValid = false;
                }
            }
        } catch (Throwable x) {
            ILog.SEVERE(WSHelper.class,
                "Failed retrieving the environment variable 'iizi.http2': " +
                "HTTP/2 will be enabled", x
            );
            // If reading the property throws, HTTP/2 stays enabled.
            enabled = true;
        }
        if (isValid) {
            String action = enabled? "enabled ": "disabled";
            ILog.INFO(WSHelper.class, "HTTP/2 will be " + action +
                "\n\n" +
                "   *****************************\n" +
                "   *                           *\n" +
                "   *  HTTP/2 will be " + action + "  *\n" +
                "   *                           *\n" +
                "   *****************************\n");
        }
        useHttp2 = enabled;
        if (DEBUG) summary.append("\n - Use HTTP/2 = " + enabled);
        else summary.append(", HTTP/2 = " + enabled);

        // HTTP/3 is only possible when HTTP/2 is enabled
        isValid = false;
        // When HTTP/2 is off, HTTP/3 stays false and its property is never read; no banner is
        // logged because isValid stays false.
        enabled = useHttp2;
        if (useHttp2) {
            try {
                s = System.getProperty("iizi.http3");
                if (s != null && !s.isEmpty()) {
                    isValid = true;
                    enabled = Boolean.parseBoolean(s);
                    // Handled like HTTP/2: any value other than true or false disables HTTP/3.
                    if (!enabled && !s.equalsIgnoreCase("false")) {
                        ILog.SEVERE(WSHelper.class,
                            "\"ERROR in environment variable 'iizi.http3'\n" +
                            "\n" +
                            "   ************************************************\n" +
                            "   *                                              *\n" +
                            "   *  ERROR in environment variable 'iizi.http3'  *\n" +
                            "   *  ------------------------------------------  *\n" +
                            "   *                                              *\n" +
                            "   *  The environment variable 'iizi.http3' must  *\n" +
                            "   *  be 'true' or 'false'.                       *\n" +
                            "   *                                              *\n" +
                            "   *  HTTP/3 will be disabled for IIZI.           *\n" +
                            "   *                                              *\n" +
                            "   ************************************************\n"
                        );
                        enabled = false;
                        isValid = false;
                    }
                }
            } catch (Throwable x) {
                ILog.SEVERE(WSHelper.class,
                    "Failed retrieving the environment variable 'iizi.http3': " +
                    "HTTP/3 will be enabled", x
                );
                enabled = true;
            }
        }
        if (isValid) {
            String action = enabled? "enabled ": "disabled";
            ILog.INFO(WSHelper.class, "HTTP/3 will be " + action +
                "\n\n" +
                "   *****************************\n" +
                "   *                           *\n" +
                "   *  HTTP/3 will be " + action + "  *\n" +
                "   *                           *\n" +
                "   *****************************\n");
        }
        useHttp3 = enabled;
        if (DEBUG) summary.append("\n - Use HTTP/3 = " + enabled);
        else summary.append(", HTTP/3 = " + enabled);

        isValid = false;
        // Defaults to on, but unlike the protocol flags, a failure reading the property turns it
        // off.
        enabled = true;
        try {
            s = System.getProperty("iizi.jettywebsocketextensions");
            if (s != null && !s.isEmpty()) {
                isValid = true;
                enabled = Boolean.parseBoolean(s);
                if (!enabled && !s.equalsIgnoreCase("false")) {
                    ILog.SEVERE(WSHelper.class,
                        "ERROR in environment variable 'iizi.jettywebsocketextensions'\n" +
                        "\n" +
                        "   *******************************************************************\n" +
                        "   *                                                                 *\n" +
                        "   *  ERROR in environment variable 'iizi.jettywebsocketextensions'  *\n" +
                        "   *  -------------------------------------------------------------  *\n" +
                        "   *                                                                 *\n" +
                        "   *  The environment variable 'iizi.jettywebsocketextensions' must  *\n" +
                        "   *  be 'true' or 'false'.                                          *\n" +
                        "   *                                                                 *\n" +
                        "   *  Jetty WebSocket Extensions will be disabled for IIZI.          *\n" +
                        "   *                                                                 *\n" +
                        "   *******************************************************************\n"
                    );
                    enabled = false;
                    isValid = false;
                }
            }
        } catch (Throwable x) {
            ILog.SEVERE(WSHelper.class,
                "Failed retrieving the environment variable 'iizi.jettywebsocketextensions': " +
                "Jetty WebSocket Extensions be disabled", x
            );
            enabled = false;
        }
        if (isValid) {
            String action = enabled? "enabled ": "disabled";
            ILog.INFO(WSHelper.class, "Jetty WebSocket Extensions will be " + action +
                "\n\n" +
                "   ***************************************************\n" +
                "   *                                                 *\n" +
                "   *  Jetty WebSocket Extensions will be " + action + "    *\n" +
                "   *                                                 *\n" +
                "   ***************************************************\n");
        }
        useJettyWebSocketExtensions = enabled;
        if (DEBUG) summary.append("\n - Jetty WebSocket Extensions = " + enabled);
        else summary.append(", Jetty WebSocket Extensions = " + enabled);

        // Lists the cipher suites of the JVM default SSLContext at class initialization, before
        // createHttpsConnector registers any provider; a NoSuchAlgorithmException just leaves the
        // list out.
        if (DEBUG) try {
            String[] cipherSuites = SSLContext.getDefault().getSocketFactory().getDefaultCipherSuites();
            summary.append("\n - Cipher suites:");
            for (String cipherSuite: cipherSuites) {
                summary.append("\n    + " + cipherSuite);
            }
        } catch (NoSuchAlgorithmException x) {
        }
        // Always true, because the Conscrypt entry is appended in both modes.
        if (summary.length() > 0) {
            ILog.INFO(WSHelper.class, "Jetty webserver settings:" + summary);
        }
    }

    public static URI appendToPath(URI uri, String addToPath) throws URISyntaxException {
        if (addToPath == null) throw new URISyntaxException(uri.toString(), "Cannot append a null suffix");
        String p = uri.getPath();
        // Opaque URIs such as "mailto:x" have a null path and are rejected here rather than
        // failing later.
        if (p == null) throw new URISyntaxException(uri.toString(), "The URI is opaque and has no path to append to");
        p += addToPath;
        return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), p, uri.getQuery(),
            uri.getFragment());
    }

    // QUIC working directory "quic-work", created on first use under the optional parent directory.
    private static Path quicWorkDir;

    /**
     * Creates the QUIC working directory on first use and caches it; the method is synchronized so
     * that concurrent connector builds create it only once. After the first call, later calls
     * return the cached path whatever parent they pass. A null parent puts the directory under the
     * process working directory.
     */
    private static synchronized Path quicWorkDirectory(File parent) {
        if (quicWorkDir == null) try {
            File fw = parent == null? new File("quic-work"): new File(parent, "quic-work");
            // An existing directory is reused; mkdir creates only the last level, so the parent
            // must already exist.
            if (!fw.isDirectory() && !fw.mkdir()) {
                throw new RuntimeException(
                    "Failed creating Quic working directory 'quic-work' under the Server directory for temporary files"
                );
            }
            quicWorkDir = fw.getCanonicalFile().toPath();
        } catch (RuntimeException x) {
            throw x;
        } catch (Throwable x) {
            throw new RuntimeException(
                "Failed creating Quic working directory 'quic-work' under the Server directory for temporary files", x
            );
        }
        return quicWorkDir;
    }

    /**
     * Builds a server from plain port settings with a fixed pool of 200 maximum and 8 minimum
     * threads and a 60 second idle timeout; its HTTPS ports get HTTP/3 only when http3 is set.
     */
    @SuppressWarnings("resource")
    static Server createServer(PortConfig[] portConfigs, File workDir, KeyStore keyStore, String keyStorePassword, boolean http3) {
        // Pool threads come from a thread group of type WEB_SERVER; when that group uses virtual
        // threads, Jetty is also given its executor for the tasks it can run on virtual threads.
        VirtualThreadGroup vg = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
        ThreadGroup g = vg.getThreadGroup();
        ThreadFactory f = vg.getThreadFactory();
        // Arguments: at most 200 threads, at least 8, a 60000 ms idle timeout, reserved threads -1
        // (chosen by Jetty), a null job queue (Jetty's default), and the group's thread group and
        // factory.
        QueuedThreadPool tp = new QueuedThreadPool(200, 8, 60000, -1, null, g, f);
        if (vg.usesVirtualThreads()) tp.setVirtualThreadsExecutor(vg.newExecutorService());
        Server server = new Server(tp);
        // Caches resolved bind addresses by their string so that each distinct address is looked
        // up only once.
        HashMap<String, InetAddress> iaMap = new HashMap<>();
        for (PortConfig pc: portConfigs) {
            String ip = pc.bind;
            // An empty bind string means no bind address, so the connector listens on all
            // interfaces.
            if (ip != null && ip.isEmpty()) {
                ip = null;
            }
            if (ip != null && iaMap.get(ip) == null) {
                InetAddress ia;
                try {
                    ia = InetAddress.getByName(ip);
                    iaMap.put(ip, ia);
                } catch (UnknownHostException ex) {
                    // An unresolvable bind address is logged, and the port then binds to all
                    // interfaces instead of being skipped.
                    ILog.SEVERE(WSHelper.class, "Bind address \"{}\" is not valid, assuming no bind address", ip, ex);
                    ip = null;
                }
            }
            if (pc.isHTTPS) {
                // With no key store, the bundled self-signed PKCS#12 resource is loaded from the
                // classpath. Once keyStore has been assigned below, later HTTPS ports in this loop
                // skip this block and use the same store.
                if (keyStore == null) {
                    Class<?> clazz = WSHelper.class;
                    ILog.WARNING(clazz, "Using self-signed SSL certificate provided with zalteNex");
                    URL url = clazz.getResource("/cert/self_signed.p12");
                    // If the resource is missing, the error is logged and the connector is still
                    // created with a null key store.
                    if (url == null) {
                        ILog.SEVERE(clazz,
                            "The self-signed SSL certificate provided with zalteNex is not found: cert/self_signed.p12");
                    } else {
                        try (InputStream is = url.openStream()) {
                            // When no password is given, a fixed default password is used to open
                            // the bundled store, and the connector receives the same password.
                            if (keyStorePassword == null || keyStorePassword.isEmpty()) {
                                keyStorePassword = "password";
                            }
                            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keyStore.load(is, keyStorePassword.toCharArray());
                            Enumeration<String> e = keyStore.aliases();
                            // Only the first alias is checked; an expired certificate only
                            // produces a warning, and the port still starts with it.
                            if (e.hasMoreElements()) {
                                String alias = e.nextElement();
                                if (keyStore.getCertificate(alias) instanceof X509Certificate xc) {
                                    Date date = xc.getNotAfter();
                                    if (System.currentTimeMillis() > date.getTime()) {
                                        ILog.WARNING(clazz, "The self-signed SSL certificate "
                                            + "provided with zalteNex has expired ({}), please configure a new "
                                            + "PKCS#12 identity", date);
                                    }
                                } else {
                                    ILog.SEVERE(clazz, "The self-signed SSL certificate provided with zalteNex "
                                        + "does not contain an X.509 certificate for alias \"" + alias +  "\"");
                                }
                            } else {
                                ILog.SEVERE(clazz, "The self-signed SSL certificate provided with zalteNex "
                                    + "has no aliases: Jetty HTTP/3 connector will not work!");
                            }
                        } catch (Exception x) {
                            ILog.SEVERE(clazz, "Keystore failed to initialize, disabling secure port {}",
                                pc.port, x);
                            // Any load failure skips this port through continue, so the server
                            // gets no connector for it.
                            continue;
                        }
                    }
                }
            }
            // HTTP connectors here get secure port 0, so no redirect target is configured. HTTPS
            // connectors get the work directory for QUIC but no port controller, so no
            // identity-reload action is installed.
            ServerConnector c = pc.isHTTPS?
                createHttpsConnector(pc, server, workDir, null, null, ip, keyStore, keyStorePassword, http3):
                createHttpConnector(pc, server, ip, 0);
            server.addConnector(c);
        }
        InvalidPathLoggingHandler.install(server);
        return server;
    }

    /**
     * Builds the server from settings. Besides returning the server, it appends one PortConfig per
     * port configuration to myPorts, and it writes the redirect status code to wsHardRedirect[0]
     * when some plain HTTP port is mapped to a secure port. Pool sizes and timeouts come from the
     * settings.
     */
    @SuppressWarnings("resource")
    static Server createServer(IServerSettings settings, ArrayList<PortConfig> myPorts, int[] wsHardRedirect) throws IOException {
        VirtualThreadGroup vg = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
        ThreadGroup g = vg.getThreadGroup();
        ThreadFactory f = vg.getThreadFactory();
        QueuedThreadPool tp = new QueuedThreadPool(settings.getWSMaxThreads(), settings.getWSMinThreads(),
            settings.getWSIdleTimeout(), settings.getWSReservedThreads(), null, g, f);
        if (vg.usesVirtualThreads()) tp.setVirtualThreadsExecutor(vg.newExecutorService());
        Server server = new Server(tp);
        // Status code for redirecting HTTP to HTTPS; zero or less turns off the redirect mapping.
        int httpToSecure = settings.getWSRedirectCodeHTTP_to_HTTPS();
        HashMap<String, InetAddress> iaMap = new HashMap<>();
        IWebServerPortConfig[] portConfigs = settings.getPortConfigurations();
        int len = portConfigs.length;
        // ips and redirect run parallel to portConfigs. A redirect value of 0 means no redirect,
        // -1 marks a plain local HTTP port that waits for a secure port, and a positive value is
        // the port to redirect to.
        String[] ips = new String[len];
        int[] redirect = new int[len];
        for (int i = 0; i < len; i++) {
            IWebServerPortConfig pc = portConfigs[i];
            String ip = pc.getBindAddress();
            if (ip != null && iaMap.get(ip) == null) {
                InetAddress ia;
                try {
                    ia = InetAddress.getByName(ip);
                    iaMap.put(ip, ia);
                } catch (UnknownHostException ex) {
                    // An unresolvable address becomes null for redirect matching; the connector
                    // loop below drops it too, since the address is missing from iaMap.
                    ILog.SEVERE(WSHelper.class, "Bind address \"" + ip + "\" is not valid, assuming no bind address: " + ex.getMessage());
                    ip = null;
                }
            }
            // Only local HTTP ports that are not marked front-end secured can be redirected; other
            // ports keep redirect 0.
            if (pc.isLocalHTTP()) {
                if (!pc.isFrontEndSecured()) {
                    ips[i] = ip;
                    redirect[i] = -1;
                }
            }
        }
        // For each secure configuration (local HTTPS or front-end secured), the target is its
        // external port if front-end secured and its local port otherwise; a negative port becomes
        // 443. The target goes to each waiting HTTP port with the same bind address, or where both
        // have none. Only entries still at -1 match, so the first matching secure configuration
        // wins. Example: HTTP 8080 and HTTPS 8443, both without a bind address, give the HTTP port
        // redirect 8443.
        if (httpToSecure > 0) {
            boolean redirectActivated = false;
            for (IWebServerPortConfig config: portConfigs) {
                if (config.isLocalHTTPS() || config.isFrontEndSecured()) {
                    String ip = config.getBindAddress();
                    // Normalizes the address as the first loop did: an address missing from iaMap,
                    // whether null or unresolvable, counts as no bind address.
                    if (!iaMap.containsKey(ip)) ip = null;
                    int port = config.isFrontEndSecured()? config.getExternalPort(): config.getPort();
                    if (port < 0) port = 443;
                    for (int i = 0; i < len; i++) {
                        if (redirect[i] < 0 && Objects.equals(ips[i], ip)) {
                            redirect[i] = port;
                            redirectActivated = true;
                        }
                    }
                }
            }
            // The code is published only when at least one HTTP port got a target. Ports left at
            // -1 get no secure port, because createHttpConfiguration ignores values of zero or
            // less.
            if (redirectActivated) wsHardRedirect[0] = httpToSecure;
        }
        for (int i = 0; i < len; i++) {
            IWebServerPortConfig pc = portConfigs[i];
            String ip = pc.getBindAddress();
            if (ip != null && !iaMap.containsKey(ip)) ip = null;
            // The controller and its PortConfig refer to each other: the controller is built
            // first, passed to newPortConfig and then given the result; the connector is attached
            // at the end. The PortConfig is added to myPorts before any HTTPS failure, so skipped
            // ports still appear there.
            JettyPortController portListener = new JettyPortController(server, pc);
            PortConfig pz = pc.newPortConfig(portListener);
            portListener.configuration = pz;
            myPorts.add(pz);
            ServerConnector c;
            if (!pc.isLocalHTTPS()) {
                c = createHttpConnector(pz, server, ip, redirect[i]);
            } else {
                try {
                    // getKeyStore returns the password through the StringBuilder; a null key store
                    // skips the port without a log message or a connector.
                    StringBuilder password = new StringBuilder();
                    KeyStore keyStore = pc.getKeyStore(password);
                    if (keyStore == null) continue;
                    // These HTTPS ports pass the controller and settings, so the identity-reload
                    // action is installed. They always request HTTP/3, which still depends on
                    // useHttp3. The null work directory puts quic-work under the process working
                    // directory.
                    c = createHttpsConnector(pz, server, null, portListener, pc, ip, keyStore, password.toString(), true);
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                        UnrecoverableEntryException x) {
                    ILog.SEVERE(WSHelper.class, "Failed loading the key store for the HTTPS port {}, "
                        + "port configuration is ignored and not started", pz.port, x);
                    continue;
                }
            }
            portListener.connector = c;
            server.addConnector(c);
        }
        InvalidPathLoggingHandler.install(server);
        return server;
    }

    /**
     * Hides the server version and the X-Powered-By header. A positive securePort sets https as
     * the secure scheme together with that port: HTTP connectors pass their redirect target and
     * HTTPS connectors their own port. Zero or a negative value keeps the defaults.
     */
    private static HttpConfiguration createHttpConfiguration(int securePort) {
        var http_config = new HttpConfiguration();
        http_config.setSendServerVersion(false); // Default is true!
        http_config.setSendXPoweredBy(false);
        if (securePort > 0) {
            http_config.setSecureScheme("https");
            http_config.setSecurePort(securePort);
        }
        return http_config;
    }

    /**
     * HTTP/1.1 comes first, so it is the default protocol; cleartext HTTP/2 (h2c) is added when
     * useHttp2 is set. A null ip binds to all interfaces.
     */
    private static ServerConnector createHttpConnector(PortConfig pz, Server server, String ip, int securePort) {
        HttpConfiguration http_config = createHttpConfiguration(securePort);
        HttpConnectionFactory http11f = new HttpConnectionFactory(http_config);
        ServerConnector httpConnector = useHttp2?
            new PortConfigServerConnector(pz, server, http11f, new HTTP2CServerConnectionFactory(http_config)):
            new PortConfigServerConnector(pz, server, http11f);
        httpConnector.setPort(pz.port);
        if (ip != null) httpConnector.setHost(ip);
        return httpConnector;
    }

    @SuppressWarnings("resource")
    private static ServerConnector createHttpsConnector(PortConfig pz, Server server, File workDir,
            JettyPortController portListener, IWebServerPortConfig pc, String ip, KeyStore keyStore, String keyStorePassword,
            boolean http3) {
        // Registers the Conscrypt provider with the JVM on every call; Security.addProvider
        // returns -1 and adds nothing when a provider of the same name is already installed.
        if (useConscrypt) Security.addProvider(new OpenSSLProvider());
        var sslContextFactory = new SslContextFactory.Server();
        // The SSL context does not trust all, excludes TLS 1.0 and 1.1, refuses renegotiation, and
        // sorts cipher suites with HTTP2Cipher.COMPARATOR using server preference, so suites
        // allowed by HTTP/2 come first.
        sslContextFactory.setTrustAll(false);
        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setKeyStorePassword(keyStorePassword);
        sslContextFactory.addExcludeProtocols("TLSv1","TLSv1.1");  // TLSv1.2 required for HTTP/2
        sslContextFactory.setRenegotiationAllowed(false);
        sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
        sslContextFactory.setUseCipherSuitesOrder(true);
        if (useConscrypt) sslContextFactory.setProvider("Conscrypt");
        HttpConfiguration https_config = createHttpConfiguration(pz.port);
        // The false argument turns off the SNI host check, so a request whose host does not match
        // the certificate is not rejected.
        https_config.addCustomizer(new SecureRequestCustomizer(false));
        HttpConnectionFactory http11f = new HttpConnectionFactory(https_config);
        String http11p = http11f.getProtocol();
        ServerConnector connector;
        // With HTTP/2 the TCP chain is TLS, then ALPN, then h2 or HTTP/1.1; ALPN falls back to
        // HTTP/1.1 for clients that negotiate no protocol.
        if (useHttp2) {
            HTTP2ServerConnectionFactory http2f = new HTTP2ServerConnectionFactory(https_config);
            ALPNServerConnectionFactory alpnf = new ALPNServerConnectionFactory();
            alpnf.setDefaultProtocol(http11p);
            String alpnp = alpnf.getProtocol();
            SslConnectionFactory sslf = new SslConnectionFactory(sslContextFactory, alpnp); // alpnp = "alpn"
            connector = new PortConfigServerConnector(pz, server, sslf, alpnf, http2f, http11f);
            // HTTP/3 needs both the global flag and the caller's http3 argument. The QUIC
            // connector listens on UDP with the same port and host and shares the SSL context
            // factory. It is added to the server here and not returned, so the caller only adds
            // the TCP connector.
            if (useHttp3 && http3) {
                HTTP3ServerConnectionFactory http3f = new HTTP3ServerConnectionFactory(https_config);
                // quicWorkDirectory throws a RuntimeException if the directory cannot be created,
                // and that exception propagates out of this method.
                QuicheServerQuicConfiguration qscConfig = new QuicheServerQuicConfiguration(quicWorkDirectory(workDir));
                QuicheServerConnector quicConnector = new QuicheServerConnector(server, sslContextFactory,
                    qscConfig, http3f);
                quicConnector.setPort(pz.port);
                if (ip != null) quicConnector.setHost(ip);
                server.addConnector(quicConnector);
            }
        } else {
            // Without HTTP/2, TLS hands over directly to HTTP/1.1, with no ALPN and no QUIC.
            SslConnectionFactory sslf = new SslConnectionFactory(sslContextFactory, http11p);
            connector = new PortConfigServerConnector(pz, server, sslf, http11f);
        }
        connector.setPort(pz.port);
        if (ip != null) connector.setHost(ip);
        // Reloads the server identity of a running server
        if (portListener != null) portListener.restartAction = () -> {
            if (pc == null || !server.isStarted()) return;
            String logMsg = "HTTPS connector on port " + pz.port;
            if (ip != null) logMsg += " bound to " + ip;
            ILog.INFO(WSHelper.class, "Reloading server identity for " + logMsg);
            StringBuilder password = new StringBuilder();
            KeyStore identity;
            try {
                identity = pc.getKeyStore(password);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException |
                    UnrecoverableEntryException x) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the KeyStore for " + logMsg +
                    ", leaving it running without changes", x);
                return;
            }
            try {
                // reload applies the new key store and password inside its callback and then
                // rebuilds the SSL context from them.
                sslContextFactory.reload(factory -> {
                    sslContextFactory.setKeyStore(identity);
                    sslContextFactory.setKeyStorePassword(password.toString());
                });
            } catch (Throwable x) {
                ILog.SEVERE(WSHelper.class, "Failed reloading server identity in Jetty SSL Context Factory for " +
                    logMsg, x);
                return;
            }
            ILog.INFO(WSHelper.class, "Reloaded server identity for " + logMsg);
        };
        return connector;
    }

    /**
     * Starts the server, then a watcher thread named WebServer that blocks in join until the
     * server stops, then logs and runs listener. Returns that thread, or null after a failed
     * start, in which case the partly started server is stopped.
     */
    static Thread startServer(Server server, Runnable listener) {
        try {
            server.start();
            return VirtualThreads.getVirtualThreads().startThread(() -> {
                try {
                    server.join();
                } catch (InterruptedException e) {
                }
                // Reached both when join returns and when the thread is interrupted, as stopServer
                // does, so the listener runs in either case.
                ILog.INFO(WSHelper.class, "Web server stopped");
                if (listener != null) {
                    listener.run();
                }
            }, "WebServer");
        } catch (Throwable x) {
            ILog.INFO(WSHelper.class, "Failed starting web server", x);
            try {
                server.stop();
            } catch (Throwable y) {
                ILog.SEVERE(WSHelper.class, "Failed stopping reminder of web server", y);
            }
            return null;
        }
    }

    /**
     * The outcome of {@link #tryBind}: bound, or why not and whether a server without HTTP/3 may
     * bind.
     */
    static final class BindResult {
        /**
         * Null when every connector opened; otherwise a comma-separated description of each port
         * that failed.
         */
        private final String failure;
        /**
         * True only when every failure came from the UDP (QUIC) connectors.
         */
        private final boolean retryable;

        BindResult(String failure, boolean retryable) {
            this.failure = failure;
            this.retryable = retryable;
        }

        boolean isBound() {
            return failure == null;
        }

        String getFailure() {
            return failure;
        }

        boolean isRetryable() {
            return retryable;
        }
    }

    /**
     * Opens the network connectors of the server without starting it. A failure of the HTTP/3
     * (UDP) connectors alone is retryable, by a server without HTTP/3.
     */
    static BindResult tryBind(Server server) {
        // TCP and UDP failures are collected separately; each failure adds text such as "TCP 8443
        // not bound: <reason>", separated by commas.
        StringBuilder tcp = new StringBuilder(), udp = new StringBuilder();
        for (Connector c: server.getConnectors()) {
            // Connectors that are not network connectors have nothing to open. Connectors that did
            // open stay open, so the caller must then either start or dispose the server.
            if (!(c instanceof NetworkConnector nc)) continue;
            try {
                nc.open();
            } catch (Throwable x) {
                StringBuilder sb = (c instanceof QuicheServerConnector) ? udp : tcp;
                sb.append(sb.length() > 0 ? ", " : "").append(c instanceof QuicheServerConnector ? "UDP " : "TCP ")
                    .append(nc.getPort()).append(" not bound: ").append(ILog.brief(x));
            }
        }
        // Any TCP failure makes the result not retryable, and the message lists TCP failures
        // before UDP ones. Only UDP failures give a retryable result, and no failure gives a bound
        // result.
        if (tcp.length() > 0) return new BindResult(udp.length() > 0 ? tcp + ", " + udp : tcp.toString(), false);
        if (udp.length() > 0) return new BindResult(udp.toString(), true);
        return new BindResult(null, false);
    }

    /**
     * Releases a server that did not start: closes its connectors and their channels, which a
     * connector that never started may keep open (the QUIC one its UDP channel), stops and destroys it.
     */
    static void disposeServer(Server server) {
        // Closes each network connector and also its transport object when that is Closeable; a
        // failure on one connector is logged and the rest are still closed.
        for (Connector c: server.getConnectors()) {
            if (c instanceof NetworkConnector nc) try {
                nc.close();
                if (nc.getTransport() instanceof Closeable channel) channel.close();
            } catch (Throwable x) {
                ILog.WARNING(WSHelper.class, "Failed closing connector {}", c, x);
            }
        }
        // stop and destroy share one try, so destroy is not attempted when stop throws.
        try {
            server.stop();
            server.destroy();
        } catch (Throwable x) {
            ILog.WARNING(WSHelper.class, "Failed disposing web server", x);
        }
    }

    /**
     * The port configuration of the connector of the request, null when it has none.
     */
    static PortConfig getPortConfig(Request request) {
        // Null for a null request or when the request's connector does not implement
        // IServerConnector.
        return (request != null) && (request.getConnectionMetaData().getConnector() instanceof IServerConnector sc) ?
            sc.getPortConfig() : null;
    }

    static boolean stopServer(Server server, Thread serverThread, long waitTimeout) {
        // The cached QUIC directory is cleared first, so a later HTTPS connector build creates a
        // fresh one; then the directory is deleted recursively. A deletion failure is logged and
        // shutdown continues.
        Path qd = quicWorkDir;
        quicWorkDir = null;
        try {
            if (qd != null && qd.toFile().exists()) {
                ILog.WARNING(WSHelper.class, "Removing QUIC temporary working directory: " + qd);
                Utilities.deleteDirectoryRecursive(qd, null);
            }
        } catch (Throwable x) {
            ILog.SEVERE(WSHelper.class, "Failed removing QUIC temporary working directory: " + qd);
        }
        // Stops a server that is not already stopped; destroy is attempted only when stop throws.
        if (server != null && !server.isStopped()) try {
            server.stop();
        } catch (Exception x) {
            ILog.SEVERE(WSHelper.class, "Failed stopping web server, proceeding to destroy...", x);
            try {
                server.destroy();
                ILog.INFO(WSHelper.class, "Successfully destroyed web server");
            } catch (Throwable y) {
                ILog.SEVERE(WSHelper.class, "Failed destroying web server", y);
            }
        }
        // Interrupts the watcher thread from startServer and waits up to waitTimeout ms; zero or a
        // negative value becomes join(0), which waits without limit. Returns whether the thread
        // has ended, and true when there is no thread or it is already dead.
        if (serverThread != null && serverThread.isAlive()) {
            serverThread.interrupt();
            try {
                serverThread.join(Math.max(waitTimeout, 0));
            } catch (@SuppressWarnings("unused") InterruptedException x) {
            }
            return !serverThread.isAlive();
        } else {
            return true;
        }
    }

    /**
     * A non-empty url is returned unchanged; otherwise a base URL without a path is built from the
     * host and the ports.
     */
    public static String getExternalBaseServerURL(String url, String host, int httpPort, int httpsPort, boolean secure) {
        if (url == null || url.isEmpty()) {
            String h = null;
            // With no host given, the local host's canonical name is used. If that fails after the
            // address was obtained, its plain host name is used, and otherwise "localhost" with a
            // warning.
            if (host == null || host.isEmpty()) {
                InetAddress ia = null;
                try {
                    ia = InetAddress.getLocalHost();
                    h = ia.getCanonicalHostName();
                } catch (Throwable x) {
                    if (ia != null) try {
                        h = ia.getHostName();
                    } catch (Throwable y) {
                    }
                    if (h == null) {
                        h = "localhost";
                        ILog.WARNING(WSHelper.class,
                            "Failed retrieving the local host name, \"localhost\" will be used as the external web server base name");
                    }
                }
            } else try {
                // A given host is resolved to its canonical name, falling back to the plain host
                // name, or to the string as given when it cannot be resolved.
                InetAddress ia = InetAddress.getByName(host);
                try {
                    h = ia.getCanonicalHostName();
                } catch (Exception y) {
                    h = ia.getHostName();
                }
            } catch (Exception x) {
                h = host;
            }
            // secure forces https with no port at all, whatever the port arguments.
            if (secure) {
                url = "https://" + h;
            } else {
                // A configured secure port takes precedence; default ports 443 and 80 are omitted.
                if (httpsPort > 0) {
                    url = "https://" + h;
                    if (httpsPort != 443) {
                        url += ":" + httpsPort;
                    }
                } else {
                    url = "http://" + h;
                    if (httpPort > 0 && httpPort != 80) {
                        url += ":" + httpPort;
                    }
                }
            }
        }
        return url;
    }

    public static String validateExternalHostName(String name) {
        if (name == null || name.isEmpty()) return null;
        URL url;
        try {
            // A value without a scheme, such as a bare host name, is not absolute, so toURL throws
            // IllegalArgumentException and the name is reported as malformed.
            url = new URI(name).toURL();
        } catch (IllegalArgumentException | MalformedURLException | URISyntaxException x) {
            return "External host URL is a malformed URL: " + name;
        }
        String protocol = url.getProtocol();
        boolean http = protocol.equals("http");
        if (!http && !protocol.equals("https")) return "External host URL must specify http:// or https://";
        int port = url.getPort();
        // getPort returns -1 when no port is written; a written default port (80 for http, 443 for
        // https) is rejected.
        if (port >= 0) {
            if (http && port == 80) return "External host URL should not specify port 80 for http://";
            if (!http && port == 443) return "External host URL should not specify port 443 for https://";
        }
        if (!url.getPath().isEmpty()) return "External host URL should not specify a path";
        if (url.getQuery() != null) return "External host URL should not specify a query";
        return null;
    }

    /**
     * Returns the host of the request URL without the port; IPv6 literals keep their brackets.
     * @param request the HTTP request
     * @param check 0 = no check, 1 = log a warning if the HTTP header field "host" differs,
     * 2 or more = log an error and return null if it differs
     * @param name a name used as prefix in the log messages
     * @return the host, "unknown" if it cannot be determined, or null if the check failed
     */
    public static String getDomain(HttpServletRequest request, int check, String name) {
        String urlHost = WSHelper.getDomainFromURL(request);
        // An "unknown" URL host counts as a mismatch against any other header value, and the
        // comparison is exact and case-sensitive.
        if (check > 0) {
            String hostHeader = WSHelper.getDomainFromHostHeader(request);
            if (!urlHost.equals(hostHeader)) {
                String message = name + ": request does not match HTTP \"host\" header field: "
                    + "host = " + hostHeader + ", URL = " + request.getRequestURL();
                if (check > 1) {
                    ILog.SEVERE(WSHelper.class, message);
                    urlHost = null;
                } else {
                    ILog.WARNING(WSHelper.class, message);
                }
            }
        }
        return urlHost;
    }

    public static String getDomainFromURL(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        String path = request.getRequestURI();
        int i = url.indexOf("://");
        if (i < 0) return "unknown";
        int s = i + 3;
        i = url.indexOf("/", s);
        String domain;
        if (i < 0) domain = url.substring(s);
        else domain = url.substring(s, i);
        // The request URI must appear after the authority; otherwise the result is "unknown".
        if (url.indexOf(path, s + domain.length()) < 0) return "unknown";
        // A bracketed IPv6 literal keeps its brackets and loses only the port after them; a
        // missing closing bracket gives "unknown".
        if (!domain.isEmpty() && domain.charAt(0) == '[') {
            i = domain.indexOf(']');
            return i < 0? "unknown": domain.substring(0, i + 1);
        }
        // "host:8080" becomes "host"; an authority without a colon is returned whole.
        i = domain.lastIndexOf(':');
        return i < 0? domain: domain.substring(0, i);
    }

    /**
     * Parses the Host header the same way. A missing or empty header falls back to getServerName;
     * a bracketed literal keeps its brackets, and an unclosed bracket returns the header
     * unchanged. Otherwise a trailing ":port" is removed, so "host:8443" gives "host".
     */
    public static String getDomainFromHostHeader(HttpServletRequest request) {
        String hostHeader = request.getHeader("host");
        if (hostHeader == null || hostHeader.isEmpty()) return request.getServerName();
        int i;
        if (hostHeader.charAt(0) == '[') {
            i = hostHeader.indexOf(']');
            return i < 0? hostHeader: hostHeader.substring(0, i + 1);
        }
        i = hostHeader.lastIndexOf(':');
        return i < 0? hostHeader: hostHeader.substring(0, i);
    }

    /**
     * Creates the holder of the default servlet serving files from the given root path.
     * @param rootPath the root path of the served files
     * @param dirAllowed whether directory listings are allowed
     * @param enableGzip whether compressed and precompressed content is served
     * @param externalBrowserPages the external browser pages
     * @param pageContext the page context passed to the servlet
     */
    static ServletHolder defaultServlet(String rootPath, boolean dirAllowed, boolean enableGzip, IExternalBrowserPages externalBrowserPages, FileHandler pageContext)
            throws FileNotFoundException {
        // Only the AppHtmlServlet constructor can throw the declared FileNotFoundException, since
        // createServletHolder declares no checked exceptions.
        AppHtmlServlet servlet = new AppHtmlServlet(rootPath, externalBrowserPages, pageContext);
        return createServletHolder("default", "Default", servlet, dirAllowed, enableGzip);
    }

    private static ServletHolder createServletHolder(String name, String displayName, Servlet servlet,
            boolean dirAllowed, boolean enableGzip) {
        // Init parameters are strings: dirAllowed as given, ETags on, and Cache-Control no-cache
        // so that clients revalidate on every use. With enableGzip, gzip is on, and precompressed
        // maps the br encoding to ".br" files and gzip to ".gz" files.
        ServletHolder servletHolder = new ServletHolder(name, servlet);
        servletHolder.setDisplayName(displayName);
        servletHolder.setInitParameter("dirAllowed", Boolean.toString(dirAllowed));
        servletHolder.setInitParameter("etags", "true");
        servletHolder.setInitParameter("cacheControl", "no-cache");
        if (enableGzip) {
            servletHolder.setInitParameter("gzip", "true");
            servletHolder.setInitParameter("precompressed", "br=.br,gzip=.gz");
        }
        return servletHolder;
    }

    /**
     * Wraps handler in a CompressionHandler holding each algorithm whose classes and native
     * library are available. A configuration failure for one algorithm is logged and the others
     * still apply. If none is available, or all of them fail, the original handler is returned
     * without the wrapper.
     */
    static Handler addCompression(Handler handler) {
        boolean gzip = Type.GZIP.isAvailableSilent();
        boolean brotli = Type.BROTLI.isAvailableSilent();
        boolean zstd = Type.ZSTANDARD.isAvailableSilent();
        if (!gzip && !brotli && !zstd) return handler;
        CompressionHandler compressionHandler = new CompressionHandler(handler);
        if (gzip) try {
            compressionHandler.putCompression(createGzipCompression());
        } catch (Throwable x) {
            gzip = false;
            logCompressionFailure("GZIP", x);
        }
        if (brotli) try {
            compressionHandler.putCompression(createBrotliCompression());
        } catch (Throwable x) {
            brotli = false;
            logCompressionFailure("Brotli", x);
        }
        if (zstd) try {
            compressionHandler.putCompression(createZstandardCompression());
        } catch (Throwable x) {
            zstd = false;
            logCompressionFailure("ZStandard", x);
        }
        if (!gzip && !brotli && !zstd) return handler;
        // From here gzip is reused to mean "an entry is already listed", which places the
        // separators: with only Brotli and Zstandard the text ends in "Brotli, Zstandard".
        StringBuilder sb = new StringBuilder("Web (server and client) compression and decompression support added for: ");
        if (gzip) sb.append("GZIP");
        if (brotli) {
            if (gzip) sb.append(", ");
            gzip = true;
            sb.append("Brotli");
        }
        if (zstd) {
            if (gzip) sb.append(", ");
            sb.append("Zstandard");
        }
        ILog.INFO(WSHelper.class, sb.toString());
        return compressionHandler;
    }

    private static void logCompressionFailure(String algorithm, Throwable x) {
        ILog.SEVERE(WSHelper.class, "Compression and decompression algorithm \"" + algorithm + "\" is "
            + "unavailable, skipping it", x);
    }

    /**
     * The encoder level of 9 and the minimum size of 128 bytes come from Type.GZIP; strategy, sync
     * flush, buffer size and pool settings come from CompressionSettings. Both pools are created
     * with nowrap true, so their deflaters and inflaters work on raw deflate data without a zlib
     * header, as gzip framing needs.
     */
    private static GzipCompression createGzipCompression() {
        GzipCompression gzipCompression = new GzipCompression();
        GzipEncoderConfig defaultEncoderConfig = new GzipEncoderConfig();
        defaultEncoderConfig.setCompressionLevel(Type.GZIP.compressionLevel);
        defaultEncoderConfig.setStrategy(CompressionSettings.Gzip.STRATEGY);
        defaultEncoderConfig.setSyncFlush(CompressionSettings.Gzip.SYNC_FLUSH);
        defaultEncoderConfig.setBufferSize(CompressionSettings.Gzip.BUFFER_SIZE);
        gzipCompression.setDefaultEncoderConfig(defaultEncoderConfig);
        gzipCompression.setMinCompressSize(Type.GZIP.minimumSize);
        gzipCompression.setDeflaterPool(new DeflaterPool(CompressionSettings.Gzip.DEFLATER_POOL_CAPACITY,
            CompressionSettings.Gzip.COMPRESSION_LEVEL, true));
        gzipCompression.setInflaterPool(new InflaterPool(CompressionSettings.Gzip.INFLATER_POOL_CAPACITY, true));
        return gzipCompression;
    }

    /**
     * Brotli quality and window size come from CompressionSettings; the minimum size of 48 bytes
     * comes from Type.BROTLI.
     */
    private static BrotliCompression createBrotliCompression() {
        BrotliCompression brotliCompression = new BrotliCompression();
        BrotliEncoderConfig defaultEncoderConfig = new BrotliEncoderConfig();
        defaultEncoderConfig.setCompressionLevel(CompressionSettings.Brotli.QUALITY);
        defaultEncoderConfig.setLgWindow(CompressionSettings.Brotli.WINDOW);
        defaultEncoderConfig.setBufferSize(CompressionSettings.Brotli.BUFFER_SIZE);
        brotliCompression.setDefaultEncoderConfig(defaultEncoderConfig);
        brotliCompression.setMinCompressSize(Type.BROTLI.minimumSize);
        return brotliCompression;
    }

    /**
     * The buffer is at least zstd's recommended output chunk size, so a smaller configured size is
     * raised to it; the minimum size of 48 bytes comes from Type.ZSTANDARD.
     */
    private static ZstandardCompression createZstandardCompression() {
        ZstandardCompression zstdCompression = new ZstandardCompression();
        ZstandardEncoderConfig defaultEncoderConfig = new ZstandardEncoderConfig();
        defaultEncoderConfig.setCompressionLevel(CompressionSettings.Zstandard.COMPRESSION_LEVEL);
        defaultEncoderConfig.setBufferSize(Math.max(CompressionSettings.Zstandard.BUFFER_SIZE,
            (int) ZstdOutputStreamNoFinalizer.recommendedCOutSize()));
        zstdCompression.setDefaultEncoderConfig(defaultEncoderConfig);
        zstdCompression.setMinCompressSize(Type.ZSTANDARD.minimumSize);
        return zstdCompression;
    }

    /**
     * One static closeable factory is shared by every resource created here; the resources it
     * creates are tied to it and released when it is closed.
     */
    static final ResourceFactory resourceFactory = ResourceFactory.closeable();

    /**
     * Any failure is logged as a warning and gives null, so callers must handle a null resource.
     */
    static Resource createResource(File file) {
        try {
            return resourceFactory.newResource(file.toPath());
        } catch (Throwable x) {
            ILog.WARNING(WSHelper.class, "Web server resource file {} is not found", file, x);
        }
        return null;
    }

    /**
     * Treats these exceptions as ordinary connection ends: closed channels and EOF, including
     * their subclasses, plus any class in any package whose name ends in .UpgradeException or
     * .WebSocketTimeoutException. Those last two are matched by name, so their classes need not be
     * loadable here.
     */
    static boolean isIgnorableException(Throwable x) {
        if (x instanceof ClosedChannelException) return true;
        if (x instanceof EOFException) return true;
        String className = x.getClass().getName();
        if (className.endsWith(".UpgradeException")) return true;
        if (className.endsWith(".WebSocketTimeoutException")) return true;
        return false;
    }

    /**
     * Supported compression algorithms with their file extension and the file extensions
     * that are candidates for compression.
     */
    public static enum Type {
        /**
         * GZIP uses the ".gz" suffix, level 9 and a 128-byte minimum; all three constants share
         * the same candidate list of text, manifest, source-map, WebAssembly, font and icon
         * extensions.
         */
        GZIP(".gz", 9, "org.eclipse.jetty.compression.gzip.GzipCompression", 128,
            List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map",
                ".wasm", ".ttf", ".otf", ".eot", ".ico")),
        BROTLI(".br", 11, "org.eclipse.jetty.compression.brotli.BrotliCompression", 48,
            List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map",
                ".wasm", ".ttf", ".otf", ".eot", ".ico")), //$NON-NLS-1$
        ZSTANDARD(".zst", 19, "org.eclipse.jetty.compression.zstandard.ZstandardCompression", 48,
            List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map",
                ".wasm", ".ttf", ".otf", ".eot", ".ico")); //$NON-NLS-1$

        /**
         * Checks that the Jetty compression class and any needed native library are available.
         * @return true if the algorithm can be used
         */
        public boolean isAvailable() throws Throwable {
            // Loads the Jetty compression class without initializing it; a missing class throws
            // ClassNotFoundException, which isAvailableSilent turns into false.
            Class.forName(className, false, WSHelper.class.getClassLoader());
            switch (this) {
            case GZIP:
                return true;
            case BROTLI:
                // Calls the static isAvailable of the Brotli native loader through reflection, so
                // this code needs no compile-time reference to that class.
                return (Boolean) Class.forName("com.aayushatharva.brotli4j.Brotli4jLoader", false,
                    WSHelper.class.getClassLoader()).getMethod("isAvailable").invoke(null);
            case ZSTANDARD:
                // Native.load attempts to load the zstd JNI library, and isLoaded reports the
                // outcome.
                Native.load();
                return Native.isLoaded();
            }
            // No current constant reaches this line; it is needed because the switch has no
            // default branch.
            return false;
        }

        /**
         * Same as {@link #isAvailable()}, but returns false instead of throwing.
         */
        public boolean isAvailableSilent() {
            // Catches Throwable, including linkage errors from native loading, so callers such as
            // addCompression get a plain false.
            try {
                return isAvailable();
            } catch (Throwable x) {
                return false;
            }
        }

        /**
         * Suffix of compressed sibling files, and the key that from matches against.
         */
        public final String extension;
        /**
         * Read here only for GZIP, by createGzipCompression; Brotli and Zstandard take their
         * levels from CompressionSettings.
         */
        public final int compressionLevel;
        /**
         * Passed to setMinCompressSize, so responses smaller than this many bytes are not
         * compressed.
         */
        public final int minimumSize;
        /**
         * Fully qualified Jetty class that isAvailable loads to test whether the algorithm is
         * present.
         */
        private String className;
        /**
         * Immutable lists built with List.of, so any attempt to modify them throws.
         */
        public final List<String> fileExtensionCandidates;

        private Type(String extension, int compressionLevel, String className, int minimumSize,
                List<String> fileExtensionCandidates) {
            this.extension = extension;
            this.compressionLevel = compressionLevel;
            this.className = className;
            this.minimumSize = minimumSize;
            this.fileExtensionCandidates = fileExtensionCandidates;
        }

        /**
         * Appends this type's suffix to the URI path; for example, "/app/main.js" becomes
         * "/app/main.js.br" for BROTLI.
         */
        public URI appendToPath(URI uri) throws URISyntaxException {
            return WSHelper.appendToPath(uri, extension);
        }

        /**
         * @param extension with or without leading dot, e.g. ".js" or "js"
         * @return the compression enum item or null
         */
        public static Type from(String extension) {
            // Adds a leading dot if missing and lower-cases the text, then matches only the
            // compression suffixes: from("GZ") and from(".gz") give GZIP, while a content
            // extension such as ".js" gives null. An empty string gives null.
            if (extension.isEmpty()) return null;
            if (extension.charAt(0) != '.') extension = "." + extension;
            final String lowerCaseExtension = extension.toLowerCase();
            for (Type one: values()) {
                if (one.extension.equals(lowerCaseExtension)) return one;
            }
            return null;
        }
    }
}
