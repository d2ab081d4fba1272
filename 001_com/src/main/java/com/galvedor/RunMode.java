package com.galvedor;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * The run mode of the server and its web service configuration.
 */
public final class RunMode {

    /**
     * One configurator, shared by all callers.
     */
    private static final WebServiceConfigurator webServiceConfigurator = new WebServiceConfigurator();

    private RunMode() {}

    /** Whether the server runs in development mode. */
    public static boolean isServerRunDevelopmentMode() {
        return SystemConfig.isDevelopmentMode;
    }

    public static WebServiceConfigurator getWebServiceConfigurator() {
        return webServiceConfigurator;
    }

    /** Network settings of outgoing connections. */
    public static final class WebServiceConfigurator {

        /** The proxy that the JVM's proxy selector picks for the URL, {@link Proxy#NO_PROXY} for none. */
        public Proxy getProxy(URL url) {
            ProxySelector selector = ProxySelector.getDefault();
            try {
                // Without a default selector the connection is direct. Only the first proxy the
                // selector offers is used.
                List<Proxy> proxies = selector == null ? List.of() : selector.select(url.toURI());
                return proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
            } catch (URISyntaxException | IllegalArgumentException x) {
                return Proxy.NO_PROXY;
            }
        }
    }
}
