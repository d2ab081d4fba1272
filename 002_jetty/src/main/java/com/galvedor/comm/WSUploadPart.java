package com.galvedor.comm;

import java.io.File;

/**
 * One uploaded file.
 */
public class WSUploadPart {

    /** The sanitized file name. */
    public final String fileName;
    /** The name of the form part. */
    public final String name;
    public final long size;
    /**
     * Volatile because onWritten and getFile may run on different threads. It stays null until
     * onWritten is called.
     */
    private volatile File file;

    public WSUploadPart(String fileName, String name, long size) {
        this.fileName = fileName;
        this.name = name;
        this.size = size;
    }

    /** Records the file the part was written to. */
    public void onWritten(File file) {
        this.file = file;
    }

    /** The written file, null before it is written. */
    public File getFile() {
        return file;
    }
}
