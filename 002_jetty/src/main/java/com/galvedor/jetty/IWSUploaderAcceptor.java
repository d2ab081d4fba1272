package com.galvedor.jetty;

import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Accepts file uploads of the web server.
 */
public interface IWSUploaderAcceptor {
    
    /**
     * An alternate acceptor for the request.
     *
     * @param request Upload request.
     * @return The alternate acceptor, or {@code null} for none (the default).
     */
    default IWSUploaderAcceptor getAlternateAcceptor (HttpServletRequest request) {
        // Returning null keeps this acceptor for every request.
        return null;
    }//getAlternateAcceptor
    
    /**
     * The directory to store the uploaded parts in.
     *
     * @param root Root directory.
     * @param inputs Parts of the upload.
     * @return The upload directory.
     */
    File getUploadDirectory (File root, List<WSUploadPart> inputs);
    
    /**
     * Whether the upload request is accepted.
     *
     * @param request Upload request.
     * @return Whether the upload is accepted.
     */
    boolean isAccepted (HttpServletRequest request);
    
    /**
     * Called with the uploaded parts.
     *
     * @param files The uploaded parts.
     * @return The result of the processing.
     * @exception IOException If processing the files fails.
     */
    boolean onUploaded (List<WSUploadPart> files) throws IOException;
    
}//IWSUploaderAcceptor
