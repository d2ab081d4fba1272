/*
 * Provides fixtures for the web server tests: a temporary web root, one HTTP client that trusts
 * the bundled self-signed PKCS12 identity, and stub implementations of the host's pages, port
 * configurations and server settings. Port keeps the controller the server passes to newPortConfig
 * and counts key store loads, so a test can drive a port and see its identity reloaded. Settings
 * fixes the thread pool and timeout values and leaves the redirect code, log retention and log
 * directory at zero or null unless a test assigns them.
 */
package com.galvedor.jetty;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Web roots, HTTP requests and a host's pages for the web server tests. */
final class TestSupport {

    /**
     * Written as iiziApp.html into every web root; the %%DEVEL%% marker is left in the file as is.
     */
    static final String APP_PAGE = "<html><head></head><body>%%DEVEL%%App</body></html>";

    private TestSupport() {}

    /** A port that was free a moment ago. */
    static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port. The socket is closed on return so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A web root with the files that the servers require, an index page and a text file. */
    static File webRoot(Path dir) throws IOException {
        write(dir, "iiziApp.html", APP_PAGE);
        write(dir, "iz/css/dir.css", "body { color: black; }");
        write(dir, "index.html", "<html>index</html>");
        // 2000 characters with no .gz twin, used where a test expects the server to gzip a
        // response itself.
        write(dir, "a.txt", "text ".repeat(400));
        return dir.toFile();
    }

    static Path write(Path dir, String name, String content) throws IOException {
        Path file = dir.resolve(name);
        // Parent directories are created so nested names work; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** The bundled self-signed identity. */
    static KeyStore identity() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loaded from the classpath root through WSHelper's class, with the same password that
        // Port.getKeyStore hands to the server.
        try (InputStream in = WSHelper.class.getResourceAsStream("/cert/self_signed.p12")) {
            ks.load(in, "password".toCharArray());
        }
        return ks;
    }

    /** The bundled self-signed identity, trusted. */
    static SSLContext trustingContext() throws Exception {
        KeyStore ks = identity();
        // The trust managers are built from the identity itself, so the client accepts the
        // server's self-signed certificate; no key managers are given, so the client sends no
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * One client shared by all tests. Its redirect policy is left at the HttpClient default of not
     * following redirects, so the tests see the 302 answers themselves.
     */
    static final HttpClient client = client();

    private static HttpClient client() {
        try {
            // HTTP/1.1 is forced, so every request uses plain HTTP/1.1 on both ports.
            return HttpClient.newBuilder().sslContext(trustingContext()).version(HttpClient.Version.HTTP_1_1).build();
        } catch (Exception x) {
            // A static initializer cannot throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(x);
        }
    }

    static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        // Headers come as alternating names and values, as in the "Accept-Encoding", "gzip" pair
        // of the gzip tests.
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A host's pages: "/ext.html" is an external page, "/gone.html" one whose file is missing; AppHtmlServlet prints them with the web root and the target. */
    static class Pages implements IExternalBrowserPages {
        @Override
        public boolean isTargetValid(PortConfig ports, String path) {
            // Only these two paths count as external pages; all others are left to the server's
            // other handlers.
            return path.equals("/ext.html") || path.equals("/gone.html");
        }

        @Override
        public boolean doAuthenticate(PortConfig ports, String path) {
            return true;
        }

        @Override
        public void print(PortConfig ports, PrintWriter dest, String path, String post, HttpServletRequest httpRequest,
                HttpServletResponse httpResponse) throws IOException {
            // The path arrives in post; "/gone.html" throws FileNotFoundException so a test can
            // see how a page whose file is missing is answered.
            if (post.equals("/gone.html")) throw new FileNotFoundException(post);
            dest.print("external " + post + " https=" + ports.isHTTPS);
        }

        @Override
        public Object getFileOrResource(String path, String postOrBrowser) {
            // null: no page provides a file or resource of its own.
            return null;
        }

        @Override
        public File getCustomizedAppHTML(File template, String path, String postOrBrowser) {
            return null;
        }
    }

    /** A port of the settings; it keeps the controller handed to it. */
    static class Port implements IWebServerPortConfig {
        final int port;
        final boolean https;
        /**
         * Incremented on each getKeyStore call; a test compares it before and after a controller
         * restart.
         */
        final AtomicInteger keyStoreLoads = new AtomicInteger();
        /**
         * Written by newPortConfig while the server starts and read by the test thread, hence
         * volatile.
         */
        volatile IPortController controller;

        Port(int port, boolean https) {
            this.port = port;
            this.https = https;
        }

        @Override public int getPort() { return port; }
        @Override public int getExternalPort() { return -1; }
        /**
         * Every port binds to the loopback address only.
         */
        @Override public String getBindAddress() { return "127.0.0.1"; }
        @Override public boolean isLocalHTTP() { return !https; }
        @Override public boolean isLocalHTTPS() { return https; }
        @Override public boolean isFrontEndSecured() { return false; }
        @Override public String getPortDescription() { return (https ? "HTTPS" : "HTTP") + " test port"; }

        @Override
        public KeyStore getKeyStore(StringBuilder password) {
            keyStoreLoads.incrementAndGet();
            // The store password is handed back through the StringBuilder argument.
            password.append("password");
            try {
                return identity();
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        }

        @Override
        public PortConfig newPortConfig(IPortController controller) {
            this.controller = controller;
            // A new PortConfig is built on each call; the tests expect the controller to report
            // the same instance the server returned.
            return new PortConfig(port, https, "127.0.0.1");
        }
    }

    /** Server settings of the given ports. */
    static class Settings implements IServerSettings {
        final IWebServerPortConfig[] ports;
        /**
         * Left at 0 unless a test sets it; redirectsToHttpsAndTakesUploads sets 302.
         */
        int redirectCode;
        int retainDays;
        String logDirectory;

        Settings(IWebServerPortConfig... ports) {
            this.ports = ports;
        }

        @Override public int getWSMaxThreads() { return 50; }
        @Override public int getWSMinThreads() { return 4; }
        @Override public int getWSIdleTimeout() { return 30000; }
        @Override public int getWSReservedThreads() { return -1; }
        @Override public int getWSRedirectCodeHTTP_to_HTTPS() { return redirectCode; }
        @Override public IWebServerPortConfig[] getPortConfigurations() { return ports; }
        @Override public boolean isDirectoryListingAllowed() { return true; }
        @Override public boolean useGzip() { return true; }
        @Override public int getWSLogsRetainDays() { return retainDays; }
        @Override public String getWSLogDirectory() { return logDirectory; }
    }
}
