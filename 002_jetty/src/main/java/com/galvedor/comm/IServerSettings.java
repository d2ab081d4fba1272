package com.galvedor.comm;

import com.galvedor.prop.IWebServerPortConfig;

/**
 * The web server settings, provided by the caller.
 */
public interface IServerSettings {

    int getWSMaxThreads();

    int getWSMinThreads();

    /** In ms. */
    int getWSIdleTimeout();

    /** -1 lets Jetty choose. */
    int getWSReservedThreads();

    /** The HTTP status code of a redirect from HTTP to HTTPS, 0 for none. */
    int getWSRedirectCodeHTTP_to_HTTPS();

    IWebServerPortConfig[] getPortConfigurations();

    boolean isDirectoryListingAllowed();

    boolean useGzip();

    /** The days that request logs are kept, 0 for no request log. */
    int getWSLogsRetainDays();

    /**
     * Where request logs go when getWSLogsRetainDays is above 0.
     */
    String getWSLogDirectory();
}
