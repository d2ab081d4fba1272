/*
 * Runs IntegratedWebServer end to end on loopback ports. It serves files, pages and redirections
 * from a web root over HTTP and HTTPS, then stops and starts again. It also chooses among port
 * offsets. The second test holds TCP and UDP ports with plain sockets to force bind failures. It
 * then checks the bound offset and the start-failure text, and rebinds the ports afterwards to
 * show that a failed trial released them.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.comm.PortConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegratedWebServerTest {

    @TempDir
    Path dir;

    @Test
    void startsServesAndStopsOnItsWebRoot() throws Exception {
        File root = TestSupport.webRoot(dir.resolve("root"));
        Path other = dir.resolve("other");
        TestSupport.write(other, "r.txt", "redirected");
        TestSupport.write(other, "s.txt", "second form");
        TestSupport.write(dir, "root/b~.txt", "tilde");
        IntegratedWebServer server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), root.getPath());
        // The prefix "red" maps to other, and the canonical r.txt is redirected to s.txt, so
        // /$red$/r.txt serves "second form".
        server.addFileRedirection("red", other.toFile());
        server.addFileRedirection(other.resolve("r.txt").toFile().getCanonicalFile(), other.resolve("s.txt").toFile());
        server.addFileRedirection("refused", other.toFile());
        // Port 0 lets the system pick free ports; the second config is the HTTPS one, whose port
        // is read through getSecureWebServerPort.
        PortConfig[] ports = { new PortConfig(0, false, "127.0.0.1"), new PortConfig(0, true, "127.0.0.1") };
        // Only the appID "refused" is refused, which makes /$refused$/s.txt answer 404 even though
        // the file exists.
        TestSupport.Pages pages = new TestSupport.Pages() {
            @Override
            public boolean isAppRefusedOn(String appID, PortConfig portConfig) {
                return appID.equals("refused");
            }
        };
        // The result is the bound HTTP port, and 0 when the start fails, as the second test
        // asserts.
        int port = server.startWebServer(pages, null, null, "http://localhost", ports, null, null, true);
        try {
            assertTrue(port > 0, server.getStartFailure());
            assertEquals(port, server.getWebServerPort());
            assertEquals(0, server.getBoundOffset());
            assertNull(server.getStartFailure());
            String http = "http://127.0.0.1:" + port;
            assertEquals("<html>index</html>", TestSupport.get(http + "/").body());
            assertEquals("<html><head></head><body>App</body></html>", TestSupport.get(http + "/iiziApp.html").body());
            assertEquals("external /ext.html https=false", TestSupport.get(http + "/ext.html").body());
            assertEquals(404, TestSupport.get(http + "/gone.html").statusCode());
            assertEquals("second form", TestSupport.get(http + "/$red$/r.txt").body());
            assertEquals(404, TestSupport.get(http + "/$refused$/s.txt").statusCode(), "a refused application");
            assertEquals("tilde", TestSupport.get(http + "/b~.txt").body(), "no directory alias here");
            HttpResponse<String> gz = TestSupport.get(http + "/a.txt", "Accept-Encoding", "gzip");
            assertEquals("gzip", gz.headers().firstValue("Content-Encoding").orElse(null));
            String https = "https://localhost:" + server.getSecureWebServerPort();
            assertEquals("external /ext.html https=true", TestSupport.get(https + "/ext.html").body());
            // After the stop, startAgainWebServer reuses the same ports array; the port is read
            // back again because port 0 may yield a different number.
            assertTrue(server.stopWebServer(5000));
            port = server.startAgainWebServer("http://localhost", ports, null, null, false);
            assertEquals("text ".repeat(400), TestSupport.get("http://127.0.0.1:" + port + "/a.txt").body());
        } finally {
            server.stopWebServer(5000);
        }
    }

    /**
     * Offsets are tried in order, and the lambda builds each offset's port configs; the first
     * offset whose ports all bind is kept.
     */
    @Test
    void bindsTheFirstOffsetWhosePortsBindAndTellsWhyNot() throws Exception {
        File root = TestSupport.webRoot(dir.resolve("root"));
        InetAddress lo = InetAddress.getLoopbackAddress();
        // This port was free when asked for; offset 0 uses it for HTTPS, and later it is bound as
        // UDP to show that offset 0's trial let go of it.
        int skipped = TestSupport.freePort();
        try (ServerSocket heldTcp = new ServerSocket(0, 5, lo)) {
            int held = heldTcp.getLocalPort();
            IntegratedWebServer server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), root.getPath());
            // offset 0 holds a TCP port: offset 1 is bound, and offset 0's trial lets go of its other ports
            int port = server.startWebServer(new TestSupport.Pages(), null, null, null, new int[] { 0, 1 },
                offset -> new PortConfig[] { new PortConfig(offset == 0 ? held : 0, false, "127.0.0.1"),
                    new PortConfig(offset == 0 ? skipped : 0, true, "127.0.0.1") }, null, null, false);
            try {
                assertEquals(1, server.getBoundOffset());
                assertEquals(port, server.getWebServerPort());
                // Offset 1 asks for port 0, so its HTTP port is some free port other than the held
                // one.
                assertNotEquals(held, port);
                // Offset 1's HTTPS connector also brought up HTTP/3 on a UDP port.
                assertTrue(server.getHttp3Port() > 0);
                new DatagramSocket(skipped, lo).close();
            } finally {
                server.stopWebServer(5000);
            }
            // every offset held: the start fails and the getters say so
            port = server.startWebServer(new TestSupport.Pages(), null, null, null, new int[] { 0 },
                offset -> new PortConfig[] { new PortConfig(held, false, "127.0.0.1") }, null, null, false);
            // With its only offset held, the start returns 0, the HTTP port reads 0 and the offset
            // reads -1. The failure text then begins "HTTP <port>: TCP <port> not bound".
            assertEquals(0, port);
            assertEquals(0, server.getWebServerPort());
            assertEquals(-1, server.getBoundOffset());
            assertTrue(server.getStartFailure().startsWith("HTTP " + held + ": TCP " + held + " not bound"), server.getStartFailure());
        }
        int udp = TestSupport.freePort();
        try (DatagramSocket heldUdp = new DatagramSocket(udp, lo)) {
            // only the UDP port of HTTP/3 is held: the same offset binds again without HTTP/3
            IntegratedWebServer server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), root.getPath());
            int port = server.startWebServer(new TestSupport.Pages(), null, null, null,
                new PortConfig[] { new PortConfig(0, false, "127.0.0.1"), new PortConfig(udp, true, "127.0.0.1") }, null, null, false);
            try {
                assertTrue(port > 0, server.getStartFailure());
                // The HTTPS port keeps the requested number while getHttp3Port reads 0, which is
                // how the missing HTTP/3 shows.
                assertEquals(udp, server.getSecureWebServerPort());
                assertEquals(0, server.getHttp3Port());
                assertEquals(0, server.getBoundOffset());
            } finally {
                server.stopWebServer(5000);
            }
            // the TCP port is taken before the retry too: the retry fails and lets go of the HTTP port it bound
            int http = TestSupport.freePort();
            try (ServerSocket takenTcp = new ServerSocket()) {
                int[] calls = { 0 };
                port = server.startWebServer(new TestSupport.Pages(), null, null, null, new int[] { 0 }, offset -> {
                    // The counter lives in an array so the lambda can change it. On the second
                    // call (calls[0] was 1) it binds TCP on udp, so only the retry meets the taken
                    // port.
                    if (calls[0]++ == 1)
                        try {
                            takenTcp.bind(new InetSocketAddress(lo, udp));
                        } catch (IOException x) {
                            throw new UncheckedIOException(x);
                        }
                    return new PortConfig[] { new PortConfig(http, false, "127.0.0.1"), new PortConfig(udp, true, "127.0.0.1") };
                }, null, null, false);
                assertEquals(0, port, server.getStartFailure());
                // Binding the HTTP port again succeeds only if the failed retry released it.
                new ServerSocket(http, 5, lo).close();
            }
        }
    }
}
