package com.galvedor.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * The configuration of one web server port, provided by the caller.
 */
public interface IWebServerPortConfig {

    /**
     * The port actually bound. Clients may see getExternalPort instead.
     */
    int getPort();

    /** The port that clients see behind a front end, negative for none. */
    int getExternalPort();

    /** Null for all interfaces. */
    String getBindAddress();

    boolean isLocalHTTP();

    boolean isLocalHTTPS();

    /** Whether a secured front end (e.g. a TLS proxy) serves this port. */
    boolean isFrontEndSecured();

    /**
     * A text describing the port.
     */
    String getPortDescription();

    /**
     * The HTTPS identity of the port.
     * @param password filled with the key store password
     * @return the key store, null to leave the port out
     */
    KeyStore getKeyStore(StringBuilder password) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableEntryException;

    /** The port configuration of the port, controlled by {@code controller}. */
    PortConfig newPortConfig(IPortController controller);
}
