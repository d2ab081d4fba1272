package com.galvedor;

/**
 * System-wide configuration.
 */
public final class SystemConfig {

    /** Whether the platform runs in development mode, from the system property "iizi.developmentMode". */
    public static volatile boolean isDevelopmentMode = Boolean.getBoolean("iizi.developmentMode");

    /**
     * Holds only static settings and is never instantiated.
     */
    private SystemConfig() {}
}
