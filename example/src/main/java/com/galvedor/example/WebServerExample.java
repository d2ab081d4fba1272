/*
 * Starts two web servers over one web root, or acts as a WebSocket client of a running one, as
 * chosen by the first argument to main. start builds both servers from ExampleHost's settings,
 * pages, uploader and echo acceptor; the second server tries port offsets until its ports bind.
 * client connects a JettyClientWebSocketInstance, sends one binary message and reads the echo
 * through ClientListener. ClientListener's queue turns the client's callbacks into text events,
 * which await takes in the order connected, data, closed. Servers keeps both servers together so
 * the shutdown hook can stop them.
 */
package com.galvedor.example;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host of the web servers: {@code [httpPort [httpsPort]]} starts both servers on the
 * example's web root until Ctrl-C; {@code client <host> <port> <text>} sends the text as binary data
 * to a running server and prints the answer.
 */
public final class WebServerExample {

    /** Both running web servers. */
    record Servers(RunConfigurationWebServer runConfiguration, PortConfig[] ports, IntegratedWebServer integrated) {
        void stop() {
            runConfiguration.stopWebServer(5000);
            integrated.stopWebServer(5000);
        }
    }

    private WebServerExample() {}

    public static void main(String[] args) throws Exception {
        // Only the exact word client selects client mode, and it needs exactly four arguments;
        // anything else is read as port numbers.
        if ((args.length > 0) && args[0].equals("client")) {
            if (args.length != 4) throw new IllegalArgumentException("Usage: client <host> <port> <text>");
            try {
                // A non-numeric port throws inside the try, so it too ends with exit status 1.
                // E.g. "client localhost 8080 hi" prints "Answer: 1 example hi".
                System.out.println("Answer: " + client(args[1], Integer.parseInt(args[2]), false, args[3]));
            } catch (Exception x) {
                // the WebSocket client's threads would keep exec:java waiting, so the failure exits too
                System.err.println("Failed: " + x.getMessage());
                System.exit(1);
            }
            // Success exits as well, for the same reason as the failure above.
            System.exit(0);
        }
        // With no arguments the ports are 8080 and 8443; a single argument sets only the HTTP
        // port.
        int httpPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = (args.length > 1) ? Integer.parseInt(args[1]) : 8443;
        // The web root comes from the example.webroot system property, or else the relative folder
        // webroot in the working directory.
        Servers servers = start(System.getProperty("example.webroot", "webroot"), httpPort, httpsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.stop();
            System.out.println("Stopped both servers");
        }));
        System.out.println("Started; Ctrl-C stops both servers");
        // Joining its own thread blocks main until it is interrupted, so the process runs until
        // Ctrl-C triggers the shutdown hook.
        Thread.currentThread().join();
    }

    /**
     * Starts RunConfigurationWebServer on the ports and IntegratedWebServer on the first offset of
     * 1 to 3 whose ports bind (e.g. 8081 and 8444), and prints the bound ports.
     */
    static Servers start(String webRoot, int httpPort, int httpsPort) throws IOException {
        ExampleHost.Pages pages = new ExampleHost.Pages();
        ExampleHost.EchoAcceptor acceptor = new ExampleHost.EchoAcceptor();
        // Uploads are staged in example-upload-staging under the JVM's temporary directory; the
        // uploader creates that folder if it is missing.
        File temp = new File(System.getProperty("java.io.tmpdir"));
        RunConfigurationWebServer runConfiguration = new RunConfigurationWebServer(webRoot, null,
            new ExampleHost.Uploader(new File(temp, "example-upload-staging")), Map.of());
        // Both servers share the same pages and echo acceptor instances, so WebSocket traffic on
        // either one is echoed the same way.
        PortConfig[] ports = runConfiguration.startWebServer(pages, acceptor, new ExampleHost.Settings(httpPort, httpsPort), () -> null);
        System.out.println("RunConfigurationWebServer: HTTP " + ports[0].getLocalPort() + ", HTTPS " + ports[1].getLocalPort());
        IntegratedWebServer integrated = new IntegratedWebServer(temp, new HashMap<>(), webRoot);
        // Maps each tried offset to an HTTP and an HTTPS port on localhost. E.g. offset 2 with
        // 8080 and 8443 gives 8082 and 8445. Offsets start at 1, so the first server's own ports
        // are never tried.
        integrated.startWebServer(pages, null, acceptor, null, new int[] { 1, 2, 3 }, offset -> new PortConfig[] {
            new PortConfig(httpPort + offset, false, "localhost"), new PortConfig(httpsPort + offset, true, "localhost") },
            null, null, true);
        // A start failure is only printed, not thrown, so start returns the servers even then.
        System.out.println("IntegratedWebServer: HTTP " + integrated.getWebServerPort() + ", HTTPS "
            + integrated.getSecureWebServerPort() + ", HTTP/3 " + integrated.getHttp3Port() + ", offset "
            + integrated.getBoundOffset() + (integrated.getStartFailure() == null ? "" : ", failure: " + integrated.getStartFailure()));
        return new Servers(runConfiguration, ports, integrated);
    }

    /**
     * Connects a client instance, sends the text as binary data and disposes of it.
     * @return the text of the answer
     */
    static String client(String host, int port, boolean secure, String text) throws Exception {
        ClientListener listener = new ClientListener();
        JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(new PropFactory(0), host, port, secure, "/", false, listener);
        try {
            client.connect();
            // Each await waits up to ten seconds for the next event. A silent server or an error
            // event fails the call with IllegalStateException.
            listener.await("connected");
            System.out.println("Client " + client.getState());
            client.sendBinaryData(1, "example", text.getBytes(StandardCharsets.UTF_8));
            return listener.await("data");
        } finally {
            // Runs whether or not the exchange succeeded. If the wait for closed throws, that
            // exception replaces any thrown from the try.
            client.dispose();
            listener.await("closed");
        }
    }

    /** Hands the client's events on as texts. */
    static final class ClientListener implements IClientInstanceListener {
        /**
         * The queue is unbounded, so add never blocks the client threads that deliver callbacks.
         * It is package-visible so the test can poll it directly.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /** The rest of the next event, which must start with the word. */
        String await(String word) throws InterruptedException {
            // A timeout gives null and fails just like a wrong event; a mismatched event is
            // consumed, not put back.
            String event = events.poll(10, TimeUnit.SECONDS);
            if ((event == null) || !event.startsWith(word))
                throw new IllegalStateException("Expected " + word + ", got " + event);
            // E.g. await("closed") on the event "closed 1000" returns "1000".
            return event.substring(word.length()).trim();
        }

        @Override public boolean shouldLog(int level) { return true; }
        @Override public void onCommConnected(TransactionComm comm, ClientProps clientProps) { events.add("connected"); }
        @Override public void updateStates(TransactionComm comm) {}
        @Override public void onCommHeartBeat(TransactionComm comm, long millis) {}
        @Override public void onCommTimeout(TransactionComm comm, boolean transactionInProcess) {}
        /**
         * Errors and closes become events too, so a waiting await sees them instead of hanging
         * until its timeout.
         */
        @Override public void onCommError(TransactionComm comm, Throwable cause) { events.add("error " + cause); }
        @Override public void onCommClosing(TransactionComm comm) {}
        @Override public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) { events.add("closed " + closeCode); }
        @Override public boolean processTransaction(int code, ReadTransaction transaction) { return false; }

        @Override
        public void onBinaryData(int msgCode, String id, byte[] bytes) {
            // The event text is the code, the id and the UTF-8 text separated by spaces, e.g.
            // "data 300 id-ü payload".
            events.add("data " + msgCode + " " + id + " " + new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
