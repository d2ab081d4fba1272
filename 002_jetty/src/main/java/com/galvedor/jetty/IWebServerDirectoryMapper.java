package com.galvedor.jetty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps file system directories into the web server.
 */
public interface IWebServerDirectoryMapper {
    
    /**
     * Maps a file system directory to a URL path.
     *
     * @param urlPath URL path.
     * @param directory File system directory.
     * @return The mapped file.
     * @exception FileNotFoundException If the directory is not found.
     * @exception IOException Any other I/O problem.
     */
    File addDirectoryMapping (String urlPath, File directory) throws FileNotFoundException, IOException;
    
}//IWebServerDirectoryMapper
