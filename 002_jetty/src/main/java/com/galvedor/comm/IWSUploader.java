package com.galvedor.comm;

/**
 * The settings of file uploads.
 */
public interface IWSUploader {

    boolean isFileUploadEnabled();

    String getFileUploadStagingDirectory();

    /** In megabytes. */
    long getMaximumUploadFileSize();
}
