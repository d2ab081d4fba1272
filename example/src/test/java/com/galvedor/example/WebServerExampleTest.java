/*
 * Starts both example servers on free ports and checks a WebSocket client round trip against each:
 * plain HTTP on one, TLS on the other. A second test checks the range limits of the client's
 * write-cache parameters. talk takes one client through its whole life, asserting its state, the
 * echo, the close and its behaviour after dispose.
 */
package com.galvedor.example;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.PropFactory;

import java.io.EOFException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerExampleTest {

    @TempDir
    Path dir;

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Connects, sends binary data, gets the answer and disposes; the answer's text. */
    private static void talk(String host, int port, boolean secure) throws Exception {
        WebServerExample.ClientListener listener = new WebServerExample.ClientListener();
        JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(new PropFactory(0), host, port, secure, "/ws", false, listener);
        assertEquals("Disconnected", client.getState());
        client.connect();
        listener.await("connected");
        assertEquals("Connected", client.getState());
        // A non-ASCII id checks that the echo keeps the id's text intact.
        client.sendBinaryData(300, "id-ü", "payload".getBytes());
        assertEquals("300 id-ü payload", listener.await("data"));
        // The first dispose returns true and closes with code 1000. A second dispose returns
        // false, and sending afterwards throws EOFException.
        assertTrue(client.dispose());
        assertEquals("1000", listener.await("closed"));
        assertFalse(client.dispose());
        assertThrows(EOFException.class, () -> client.sendBinaryData(1, "x", new byte[0]));
        // Nothing more may arrive within 300 ms, which shows the close event fired only once.
        assertNull(listener.events.poll(300, TimeUnit.MILLISECONDS), "closed only once");
    }

    @Test
    void clientInstanceTalksToTheServersPlainAndOverTls() throws Exception {
        Path trust = dir.resolve("trust.p12");
        try (InputStream in = getClass().getResourceAsStream("/cert/self_signed.p12")) {
            Files.copy(in, trust);
        }
        // Trust store properties apply to the whole JVM. They are set before any TLS client
        // exists, so the client trusts the server's self-signed identity.
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        int http = freePort();
        WebServerExample.Servers servers = WebServerExample.start("webroot", http, freePort());
        try {
            // The plain talk reaches RunConfigurationWebServer's HTTP port; the TLS talk uses the
            // secure port that IntegratedWebServer actually bound.
            talk("127.0.0.1", http, false);
            talk("localhost", servers.integrated().getSecureWebServerPort(), true);
        } finally {
            servers.stop();
        }
    }

    @Test
    void writeCacheParamsAreCheckedAgainstTheirRanges() throws Exception {
        JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(new PropFactory(0), "127.0.0.1", 1, false, "/",
            false, new WebServerExample.ClientListener());
        // The client is never connected, so only the call itself is checked. The accepted values
        // 1024 and 10 sit next to the refused values 1025, 9 and 2049.
        client.setWriteCacheParams(7, 1024, 10);
        client.setWriteCacheParams(0, 0, 0);
        client.setWriteCacheParams(99, 1, 0); // no cache: the sizes do not matter
        int[][] refused = { { 8, 8, 10 }, { 6, 80, 10 }, { 8, 1025, 10 }, { 8, 80, 9 }, { 8, 80, 2049 } };
        for (int[] args: refused)
            assertThrows(IllegalArgumentException.class, () -> client.setWriteCacheParams(args[0], args[1], args[2]));
    }
}
