package com.galvedor.jetty;

import java.io.File;

/**
 * Maps external URLs of the web server to local files.
 */
public interface IWSFileProviderServer {
    
    /**
     * The local file of an external URL.
     *
     * @param path Path of the URL.
     * @return The file, or {@code null} if the URL is not mapped.
     */
    public File getFileResourceFromExternalURL (String path);
    
}//IWSFileProviderServer
