package com.galvedor.util;

import java.util.jar.JarEntry;

/**
 * A jar file whose entries can be read.
 */
public interface IJarFile {

    String getName();

    /** The content of the entry, or null when it has none. */
    byte[] getEntryData(JarEntry entry);
}
