/*
 * Starts a RunConfigurationWebServer over a temporary web root and sends it real HTTP and HTTPS
 * requests. The tests check static files, precompressed and on-the-fly gzip, aliased and mapped
 * directories, servlets registered while running, the application directories, HTTP-to-HTTPS
 * redirection, multipart uploads, masked request logs and the per-port controllers. Each test
 * calls start, which writes the web root, builds the server and starts it with the given settings,
 * pages and uploader. The server is kept in a field so the AfterEach hook can stop it even after a
 * failed assertion. Tests read the returned PortConfig array in the order of the settings' ports,
 * so index 0 is HTTP and index 1 is HTTPS when two ports are given.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.IPortController.State;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunConfigurationWebServerTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; it holds the web root,
     * the alias, dojo and staging directories and the request logs.
     */
    @TempDir
    Path dir;

    /**
     * Assigned by start; stays null when a test fails before start, which is why stop checks it.
     */
    private RunConfigurationWebServer server;

    @AfterEach
    void stop() {
        // Runs after every test, including failed ones, so the ports are let go before the next
        // test picks new free ports.
        if (server != null) server.stopWebServer(5000);
    }

    /** A web root with a listed folder, a precompressed script, the "not available" page and a root redirection. */
    private File root() throws IOException {
        // webRoot already writes iiziApp.html, iz/css/dir.css, index.html and a.txt; the lines
        // below add the files this test class needs.
        File root = TestSupport.webRoot(dir.resolve("root"));
        TestSupport.write(dir, "root/sub/listed.txt", "listed");
        TestSupport.write(dir, "root/iiziAppSorry.html", "<html>Sorry, %%APPNAME%% is not available</html>");
        TestSupport.write(dir, "dojo/d.js", "dojo");
        // The last line of this file is the absolute path of the dojo directory, after a line
        // starting with a semicolon. Requests under $release.dojo.root$ are expected to be served
        // from that directory, both at the root and under an application path.
        TestSupport.write(dir, "root/release.dojo.root", "; the dojo root\n" + dir.resolve("dojo"));
        TestSupport.write(dir, "root/b.js", "var b;");
        // The .gz twin holds the same text as b.js; try-with-resources closes the GZIP stream,
        // which writes the gzip trailer, so the file is complete before the server starts.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("root/b.js.gz")))) {
            out.write("var b;".getBytes());
        }
        return root;
    }

    private PortConfig[] start(TestSupport.Settings settings, IExternalBrowserPages pages, IWSUploaderService uploader,
            Runnable initializer) throws IOException {
        // Written before the server is built so that the alias map and the file provider below
        // point at files that exist.
        TestSupport.write(dir, "alias/x.txt", "aliased");
        TestSupport.write(dir, "provided/p.txt", "provided");
        // The lambda provides a file only for "/provided.txt" and returns null for every other
        // path. The uploader may be null, and the map makes the alias "al" reachable as
        // "/al~/...".
        server = new RunConfigurationWebServer(root().getPath(),
            path -> path.equals("/provided.txt") ? dir.resolve("provided/p.txt").toFile() : null, uploader,
            Map.of("al", dir.resolve("alias").toFile()));
        // The Runnable is wrapped into a lambda that returns null. The tests assert that it has
        // run by the time startWebServer returns.
        return server.startWebServer(pages, null, settings, () -> {
            initializer.run();
            return null;
        });
    }

    @Test
    void servesFilesPagesAndServletsAndLogsMasked() throws Exception {
        // Two ports, HTTP first and HTTPS second, each bound to a port that freePort just found
        // free.
        TestSupport.Settings settings = new TestSupport.Settings(new TestSupport.Port(TestSupport.freePort(), false),
            new TestSupport.Port(TestSupport.freePort(), true));
        // A retention count and a log directory make the server write a request log into the temp
        // directory, which the end of this test reads.
        settings.retainDays = 2;
        settings.logDirectory = dir.toString();
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] initialized = { false };
        PortConfig[] ports = start(settings, new TestSupport.Pages(), null, () -> initialized[0] = true);
        assertTrue(initialized[0]);
        String http = "http://127.0.0.1:" + ports[0].getLocalPort();
        // The pw value in this query is what the request log must mask at the end of the test.
        assertEquals("<html>index</html>", TestSupport.get(http + "/?pw=secret&x=1").body());
        assertEquals("<html>index</html>", TestSupport.get("https://localhost:" + ports[1].getLocalPort() + "/").body());
        // A foreign origin gets the wildcard and no credentials header.
        HttpResponse<String> cors = TestSupport.get(http + "/", "Origin", "http://foreign.example");
        assertEquals("*", cors.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(cors.headers().firstValue("Access-Control-Allow-Credentials").isEmpty(), "no credentials for a foreign origin");
        // An origin on the server's own host, here its HTTPS port, gets
        // Access-Control-Allow-Credentials: true.
        cors = TestSupport.get(http + "/", "Origin", "https://127.0.0.1:" + ports[1].getLocalPort());
        assertEquals("true", cors.headers().firstValue("Access-Control-Allow-Credentials").orElse(null), "the server's own host");
        assertTrue(TestSupport.get(http + "/sub/").body().contains("listed.txt"), "directory listing");
        HttpResponse<String> js = TestSupport.get(http + "/b.js", "Accept-Encoding", "gzip");
        assertEquals("gzip", js.headers().firstValue("Content-Encoding").orElse(null));
        // a.txt has no .gz twin and is 2000 characters long ("text " repeated 400 times). A gzip
        // Content-Encoding therefore shows the server compressing it itself, with useGzip
        // returning true in Settings.
        assertEquals("gzip", TestSupport.get(http + "/a.txt", "Accept-Encoding", "gzip").headers()
            .firstValue("Content-Encoding").orElse(null));
        assertEquals("aliased", TestSupport.get(http + "/al~/x.txt").body());
        assertEquals("dojo", TestSupport.get(http + "/$release.dojo.root$/d.js").body());
        assertEquals("provided", TestSupport.get(http + "/provided.txt").body());
        TestSupport.write(dir, "more/y.txt", "mapped");
        // A mapping added after the start is used by the very next request.
        server.addDirectoryMapping("more", dir.resolve("more").toFile());
        assertEquals("mapped", TestSupport.get(http + "/more~/y.txt").body());

        HttpServlet hello = new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print("hello");
            }
        };
        // Registration returns true, and an unregistered path afterwards answers 404.
        assertTrue(server.registerServlet("/hello", hello));
        assertEquals("hello", TestSupport.get(http + "/hello").body());
        assertTrue(server.unregisterServlet("/hello", hello));
        assertEquals(404, TestSupport.get(http + "/hello").statusCode());
        assertTrue(server.getStatistics().toString().startsWith("Statistics:oejsh.StatisticsHandler@"));

        // The log line may not be on disk when the response arrives. The loop therefore rereads
        // the .request.log files up to 50 times, 100 ms apart, until the x=1 entry shows up.
        String log = "";
        for (int i = 0; i < 50 && !log.contains("x=1"); i++, Thread.sleep(100))
            try (var files = Files.list(dir)) {
                // With several matching files, the last one listed wins, because each read
                // overwrites log.
                for (Path p: files.filter(p -> p.toString().endsWith(".request.log")).toList()) log = Files.readString(p);
            }
        // The trailing space makes the assertion match the whole request target: pw is masked
        // while x=1 stays as it was.
        assertTrue(log.contains("GET /?pw=***&x=1 "), log);
        assertFalse(log.contains("secret"), log);
    }

    /** An application directory of appID "myApp", found under any spelling of it. */
    static class AppPages extends TestSupport.Pages {
        /**
         * The lookup ignores case but the directory always reports "myApp". A request for "MYAPP"
         * is therefore expected to be redirected to the canonical spelling.
         */
        @Override
        public IAppDirectory getAppDirectory(String appID) {
            return !appID.equalsIgnoreCase("myApp") ? null : new IAppDirectory() {
                @Override public String getAppID() { return "myApp"; }
                @Override public String getStamp() { return "v1"; }
                @Override public long getVersionTime() { return 1_000_000L; }
                // The head is left empty so the test can see the service worker script inserted
                // there. %%APPID%% and the requested language must also appear in the output.
                @Override public String getPage(String lang) { return "<html><head></head>%%APPID%% " + lang + "</html>"; }

                @Override
                public GeneratedFile getFile(String name, String lang) {
                    // Only sw.js is generated, with 60 as its cache time, which the test expects
                    // back as Cache-Control: max-age=60. Any other name returns null.
                    return name.equals("sw.js") ? new GeneratedFile("text/javascript", 60, "sw".getBytes()) : null;
                }
            };
        }

        @Override
        public BrowserGate.AppInfo getAppSorryInfo(String appID) {
            // The angle brackets check that %%APPNAME%% in the sorry page is replaced
            // HTML-escaped.
            return new BrowserGate.AppInfo("<My App>");
        }

        @Override
        public boolean isOriginAllowed(String origin, String appID) {
            // Only this one origin is allowed, and only for myApp; every other origin gets no CORS
            // header.
            return origin.equals("http://friend") && appID.equals("myApp");
        }
    }

    @Test
    void servesTheApplicationDirectories() throws Exception {
        PortConfig[] ports = start(new TestSupport.Settings(new TestSupport.Port(TestSupport.freePort(), false)), new AppPages(),
            null, () -> {});
        String app = "http://127.0.0.1:" + ports[0].getLocalPort() + "/app/";
        // Wrong case yields a 302 to "/app/myApp/sw.js" that keeps the query string.
        HttpResponse<String> r = TestSupport.get(app + "MYAPP/sw.js?lang=en");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/app/myApp/sw.js?lang=en"));
        // The application path without a trailing slash is redirected to its directory form.
        assertTrue(TestSupport.get(app + "myApp").headers().firstValue("Location").orElse("").endsWith("/app/myApp/"));

        r = TestSupport.get(app + "myApp/?lang=fr");
        assertTrue(r.body().startsWith("<html><head><script>"), r.body());
        assertTrue(r.body().contains("register('/app/myApp/sw.js'") && r.body().endsWith("myApp fr</html>"), r.body());
        String etag = r.headers().firstValue("ETag").orElseThrow();
        // The list holds an unrelated tag and the weak form of the page's own tag; either form
        // matching gives 304.
        assertEquals(304, TestSupport.get(app + "myApp/?lang=fr", "If-None-Match", "\"x\", W/" + etag).statusCode());
        // The en page has different content from the fr page, so the fr tag does not match it.
        assertEquals(200, TestSupport.get(app + "myApp/?lang=en", "If-None-Match", etag).statusCode(), "other language");
        r = TestSupport.get(app + "myApp/sw.js");
        assertEquals("sw", r.body());
        assertEquals("max-age=60", r.headers().firstValue("Cache-Control").orElse(null));
        // getFile returns null for this name, so the server answers 404.
        assertEquals(404, TestSupport.get(app + "myApp/icon-192.png").statusCode());
        assertEquals(404, TestSupport.get(app + "other/").statusCode());
        // An MSIE 8.0 user agent gets the sorry page instead of the application page.
        assertEquals("<html>Sorry, &lt;My App&gt; is not available</html>",
            TestSupport.get(app + "myApp/", "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)").body());

        // The dojo root is also reachable under the application path, and its CORS answer echoes
        // an origin that isOriginAllowed accepts.
        r = TestSupport.get(app + "myApp/$release.dojo.root$/d.js", "Origin", "http://friend");
        assertEquals("dojo", r.body());
        assertEquals("http://friend", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        r = TestSupport.get(app + "myApp/$release.dojo.root$/d.js", "Origin", "http://stranger");
        assertTrue(r.headers().firstValue("Access-Control-Allow-Origin").isEmpty(), "refused origin");
    }

    @Test
    void redirectsToHttpsAndTakesUploads() throws Exception {
        TestSupport.Settings settings = new TestSupport.Settings(new TestSupport.Port(TestSupport.freePort(), false),
            new TestSupport.Port(TestSupport.freePort(), true));
        // Set only here; with it, plain HTTP requests get a 302 to the HTTPS port.
        settings.redirectCode = 302;
        // onUploaded runs on a server thread while the test thread reads the list, hence a
        // concurrent list.
        List<WSUploadPart> uploaded = new CopyOnWriteArrayList<>();
        IWSUploaderAcceptor acceptor = new IWSUploaderAcceptor() {
            // The root passed in turns out to be the staging directory: the file is expected at
            // staging/up/hello.txt.
            @Override public File getUploadDirectory(File root, List<WSUploadPart> inputs) { return new File(root, "up"); }
            @Override public boolean isAccepted(HttpServletRequest request) { return true; }

            @Override
            public boolean onUploaded(List<WSUploadPart> files) throws IOException {
                // Throwing here lets the test check the 500 answer and that the file already
                // written is deleted.
                if (files.get(0).fileName.equals("fail.txt")) throw new IOException("refused by the host");
                uploaded.addAll(files);
                return true;
            }
        };
        String staging = Files.createDirectories(dir.resolve("staging")).toString();
        IWSUploaderService uploader = new IWSUploaderService() {
            @Override public boolean isFileUploadEnabled() { return true; }
            @Override public String getFileUploadStagingDirectory() { return staging; }
            @Override public long getMaximumUploadFileSize() { return 1; }
            @Override public IWSUploaderAcceptor getAcceptor(HttpServletRequest q, HttpServletResponse r) { return acceptor; }
        };
        PortConfig[] ports = start(settings, new TestSupport.Pages(), uploader, () -> {});
        HttpResponse<String> r = TestSupport.get("http://127.0.0.1:" + ports[0].getLocalPort() + "/a.txt");
        assertEquals(302, r.statusCode());
        // The redirect keeps the host and the path and swaps only the scheme and port.
        assertEquals("https://127.0.0.1:" + ports[1].getLocalPort() + "/a.txt", r.headers().firstValue("Location").orElse(null));

        // %7C is the percent-encoded "|", so the upload path is "/|izupload/" on the HTTPS port.
        String https = "https://localhost:" + ports[1].getLocalPort() + "/%7Cizupload/";
        // A Windows-style path as the file name is reduced to its last segment, hello.txt.
        r = post(https, "C:\\docs\\hello.txt");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("Received 1 uploaded files."), r.body());
        assertEquals("hello.txt", uploaded.get(0).fileName);
        assertEquals("file content", Files.readString(dir.resolve("staging/up/hello.txt")));
        // A "|" in the name is rejected with 400 before the acceptor is called.
        assertEquals(400, post(https, "bad|name.txt").statusCode());
        assertEquals(500, post(https, "fail.txt").statusCode());
        assertFalse(Files.exists(dir.resolve("staging/up/fail.txt")), "the written file is removed");
    }

    /**
     * Builds a multipart/form-data body by hand with boundary XyZ: one part named "file" whose
     * content is "file content", CRLF line ends, and the closing "--XyZ--" delimiter.
     */
    private static HttpResponse<String> post(String url, String fileName) throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--XyZ--\r\n";
        return TestSupport.client.send(HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "multipart/form-data; boundary=XyZ")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The port refuses connections, at the latest after a second: a closed channel that a selector
     * holds lets go of its socket at the selector's next turn.
     */
    private static void assertRefused(int port) throws Exception {
        // Up to 50 tries, 20 ms apart. A connection that succeeds is closed at once and the loop
        // retries; only ConnectException ends it, and other I/O errors propagate.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
            } catch (ConnectException x) {
                return;
            }
        }
        fail("Port " + port + " still accepts connections");
    }

    @Test
    void controlsThePortsThroughTheirControllers() throws Exception {
        TestSupport.Port httpPort = new TestSupport.Port(TestSupport.freePort(), false), httpsPort = new TestSupport.Port(TestSupport.freePort(), true);
        PortConfig[] ports = start(new TestSupport.Settings(httpPort, httpsPort), new TestSupport.Pages(), null, () -> {});
        IPortController http = httpPort.controller;
        String url = "http://127.0.0.1:" + ports[0].getLocalPort() + "/a.txt";
        // The controller is the one newPortConfig received, and it reports the very PortConfig
        // instance that the server returned.
        assertSame(ports[0], http.getConfiguration());
        assertEquals(State.OPEN, http.getState());
        // null means success. A closed port stays STARTED but refuses connections.
        assertNull(http.close(true));
        assertEquals(State.STARTED, http.getState());
        assertRefused(ports[0].getLocalPort());
        // Closing an already closed port returns a message instead of null.
        assertEquals("Connector HTTP test port is not open", http.close(false));
        assertNull(http.open(true));
        assertEquals(State.OPEN, http.getState());
        assertEquals("Connector HTTP test port is already open", http.open(false));
        assertEquals(200, TestSupport.get(url).statusCode());
        // Stopping moves the state to STOPPED, and a second stop returns a message.
        assertNull(http.stop(true));
        assertEquals(State.STOPPED, http.getState());
        assertEquals("Cannot stop connector HTTP test port, already stopped", http.stop(false));
        assertNull(http.open(true)); // bound again, accepting once started
        assertNull(http.start(true));
        assertEquals(200, TestSupport.get(url).statusCode());
        // After dispose the controller is back to UNINITIALIZED.
        http.dispose();
        assertEquals(State.UNINITIALIZED, http.getState());

        // The HTTPS identity is loaded once at start; restart loads it again, which the counter on
        // the Port shows.
        assertEquals(1, httpsPort.keyStoreLoads.get());
        httpsPort.controller.restart();
        assertEquals(2, httpsPort.keyStoreLoads.get(), "the identity is reloaded");
        String https = "https://localhost:" + ports[1].getLocalPort() + "/a.txt";
        assertEquals(200, TestSupport.get(https).statusCode());
        // Close and open still work on the HTTPS port after the restart.
        assertNull(httpsPort.controller.close(true));
        assertRefused(ports[1].getLocalPort());
        assertNull(httpsPort.controller.open(true));
        assertEquals(200, TestSupport.get(https).statusCode());
    }
}
