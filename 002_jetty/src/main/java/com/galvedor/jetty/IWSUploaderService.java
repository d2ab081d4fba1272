package com.galvedor.jetty;

import com.galvedor.comm.IWSUploader;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Upload service of the web server, providing the acceptor of an upload request through
 * {@link #getAcceptor}.
 */
public interface IWSUploaderService extends IWSUploader {
    
    /**
     * The acceptor for an upload request.
     *
     * @param httpRequest HTTP request.
     * @param httpResponse HTTP response.
     * @return The acceptor.
     * @exception IOException If an I/O error occurs.
     */
    IWSUploaderAcceptor getAcceptor (HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException;
    
}//IWSUploaderService
