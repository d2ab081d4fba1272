/*
 * Supplies the host-side objects that WebServerExample hands to both web servers: settings with
 * two localhost ports, a page provider that serves nothing extra, an upload service and a
 * WebSocket acceptor. Settings builds one Port record for HTTP and one for HTTPS. For TLS, a Port
 * loads the bundled PKCS12 identity from the classpath. Uploader is both the upload service and
 * the acceptor it returns, so one instance decides on and receives every upload into a staging
 * folder it creates. EchoAcceptor wraps each accepted WebSocket in a TransactionComm that calls
 * back into the same acceptor, which answers binary-data transactions by sending their fields
 * back.
 */
package com.galvedor.example;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.jetty.IWSUploaderService;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.IWebServerPortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * The host's part: the settings, pages, uploads and WebSocket acceptor that the web servers are handed.
 */
final class ExampleHost {

    private ExampleHost() {}

    /** An HTTP and an HTTPS port on this machine; HTTPS with the bundled self-signed identity. */
    static final class Settings implements IServerSettings {
        /**
         * The HTTP entry comes first and the HTTPS entry second. start() labels the first returned
         * port HTTP and the second HTTPS, so this order matters there.
         */
        private final IWebServerPortConfig[] ports;

        Settings(int httpPort, int httpsPort) {
            ports = new IWebServerPortConfig[] { new Port(httpPort, false), new Port(httpsPort, true) };
        }

        @Override public int getWSMaxThreads() { return 200; }
        @Override public int getWSMinThreads() { return 8; }
        @Override public int getWSIdleTimeout() { return 60000; }
        @Override public int getWSReservedThreads() { return -1; }
        @Override public int getWSRedirectCodeHTTP_to_HTTPS() { return 0; }
        /**
         * Returns the array itself, so a caller that changes its entries changes these settings.
         */
        @Override public IWebServerPortConfig[] getPortConfigurations() { return ports; }
        @Override public boolean isDirectoryListingAllowed() { return true; }
        @Override public boolean useGzip() { return true; }
        @Override public int getWSLogsRetainDays() { return 0; }
        @Override public String getWSLogDirectory() { return null; }
    }

    /** A port bound to localhost. */
    record Port(int port, boolean https) implements IWebServerPortConfig {
        @Override public int getPort() { return port; }
        @Override public int getExternalPort() { return -1; }
        @Override public String getBindAddress() { return "localhost"; }
        /**
         * The https flag makes exactly one of isLocalHTTP and isLocalHTTPS true for any port.
         */
        @Override public boolean isLocalHTTP() { return !https; }
        @Override public boolean isLocalHTTPS() { return https; }
        @Override public boolean isFrontEndSecured() { return false; }
        /**
         * E.g. Port(8443, true) describes itself as "HTTPS 8443".
         */
        @Override public String getPortDescription() { return (https ? "HTTPS " : "HTTP ") + port; }
        /**
         * The controller is not used; the config repeats this record's port, its TLS flag and the
         * localhost bind address.
         */
        @Override public PortConfig newPortConfig(IPortController controller) { return new PortConfig(port, https, "localhost"); }

        /**
         * Loads the bundled identity from the classpath and hands its password back by appending
         * it to the caller's builder, which should therefore arrive empty. A failed load throws
         * before anything is appended.
         */
        @Override
        public KeyStore getKeyStore(StringBuilder password) throws IOException, KeyStoreException, NoSuchAlgorithmException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // If the resource is absent, in is null: try-with-resources skips closing it, and
            // KeyStore.load with a null stream gives an empty key store rather than failing.
            try (InputStream in = Port.class.getResourceAsStream("/cert/self_signed.p12")) {
                keyStore.load(in, "password".toCharArray());
            }
            password.append("password");
            return keyStore;
        }
    }

    /** No pages beside those of the web root. */
    static final class Pages implements IExternalBrowserPages {
        /**
         * Every method refuses or gives nothing: no path is a valid target, none asks for
         * authentication, print writes nothing and both file lookups return null.
         */
        @Override public boolean isTargetValid(PortConfig ports, String path) { return false; }
        @Override public boolean doAuthenticate(PortConfig ports, String path) { return false; }
        @Override public void print(PortConfig ports, PrintWriter dest, String path, String post,
                HttpServletRequest httpRequest, HttpServletResponse httpResponse) {}
        @Override public Object getFileOrResource(String path, String postOrBrowser) { return null; }
        @Override public File getCustomizedAppHTML(File template, String path, String postOrBrowser) { return null; }
    }

    /** Accepts every upload into the staging folder. */
    static final class Uploader implements IWSUploaderService, IWSUploaderAcceptor {
        /**
         * Folder under which uploads are staged; it is created in the constructor and reported as
         * a path string.
         */
        private final File staging;

        Uploader(File staging) {
            this.staging = staging;
            // mkdirs also creates missing parent folders and does nothing if the folder already
            // exists.
            staging.mkdirs();
        }

        @Override public boolean isFileUploadEnabled() { return true; }
        @Override public String getFileUploadStagingDirectory() { return staging.getPath(); }
        @Override public long getMaximumUploadFileSize() { return 10; }
        /**
         * The same instance is the acceptor for every request, so all uploads go through
         * isAccepted and onUploaded below.
         */
        @Override public IWSUploaderAcceptor getAcceptor(HttpServletRequest request, HttpServletResponse response) { return this; }
        /**
         * Files stay in the root the server passes in; the parts do not choose a subfolder.
         */
        @Override public File getUploadDirectory(File root, List<WSUploadPart> inputs) { return root; }
        @Override public boolean isAccepted(HttpServletRequest request) { return true; }

        /**
         * Prints each part's file and returns true whatever the list holds, including an empty
         * list.
         */
        @Override
        public boolean onUploaded(List<WSUploadPart> files) {
            for (WSUploadPart part: files)
                System.out.println("Uploaded " + part.getFile());
            return true;
        }
    }

    /** Accepts every WebSocket and answers each binary-data transaction with one of the same layout and values. */
    static final class EchoAcceptor implements WebSocketAcceptor, TransactionCommListener {
        @Override
        public WebSocketCommListener accept(IWebSocketComm socket) {
            // Each socket gets its own TransactionComm, but all of them call back into this one
            // acceptor, which keeps no per-connection state.
            return new TransactionComm(this, 0, 0, 0, false).setWebSocket(socket, null);
        }

        /**
         * Walks every nested transaction in the received one and echoes each one that starts with
         * byte 11. Its length, message code, id and that many payload bytes go out again in the
         * same order. So WebServerExampleTest sends code 300, id "id-ü" and "payload", and expects
         * exactly those three back.
         */
        @Override
        public void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedSize) {
            ReadTransaction nested;
            while ((nested = transaction.readTransaction()) != null) {
                // Other nested transactions are skipped with the rest of their content unread, and
                // the loop goes straight on to the next one.
                if (nested.readByte() != 11) continue;
                // Fields must be read in the order they were written. length is needed later by
                // readBytes, which takes exactly that many payload bytes.
                int length = nested.readLong();
                int msgCode = nested.readUnsigned();
                String id = nested.readString();
                SendTransaction answer = new SendTransaction();
                answer.appendByte(11);
                answer.appendLong(length);
                answer.appendUnsigned(msgCode);
                answer.appendString(id);
                answer.append(nested.readBytes(length));
                try {
                    // Compression is asked for only when the connection reports support for it. A
                    // failed send is printed, and the loop carries on with the next nested
                    // transaction.
                    comm.send(answer, comm.isCompressionSupported());
                } catch (IOException x) {
                    System.err.println("Failed answering: " + x);
                }
            }
        }

        @Override public void onCommConnected(TransactionComm comm) { System.out.println("WebSocket connected"); }
        @Override public void onCommHeartBeat(TransactionComm comm, long millis) {}
        @Override public void onCommTimeout(TransactionComm comm, boolean transactionInProcess) {}
        @Override public void onCommError(TransactionComm comm, Throwable cause) { System.err.println("WebSocket error: " + cause); }
        @Override public void onCommClosing(TransactionComm comm) {}
        @Override public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
            System.out.println("WebSocket closed: " + closeCode);
        }
    }
}
