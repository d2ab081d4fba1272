package com.galvedor.jetty;

/**
 * Mutable compression settings with built-in defaults, read by the compression handlers of the
 * web server.
 */
public final class CompressionSettings {

    /** Brotli settings. */
    public static final class Brotli {
        /** Quality (0-11). Defaults to 11. */
        public static volatile int QUALITY = 11;
        /** Window size as a power of two (10-24). Defaults to 24. */
        public static volatile int WINDOW = 24;
        /** Buffer size in bytes. Defaults to 32768. */
        public static volatile int BUFFER_SIZE = 32768;
        /**
         * Only holders of static settings; no instances.
         */
        private Brotli () {}
    }//class Brotli
    
    /** Gzip settings. */
    public static final class Gzip {
        /** Compression level (0-9). Defaults to 9. */
        public static volatile int COMPRESSION_LEVEL = 9;
        /** Compression strategy (0-2). Defaults to 0. */
        public static volatile int STRATEGY = 0;
        /** Flush preference. Defaults to {@code false}. */
        public static volatile boolean SYNC_FLUSH = false;
        /** Buffer size in bytes. Defaults to 32768. */
        public static volatile int BUFFER_SIZE = 32768;
        /** Deflater pool capacity. Defaults to 256. */
        public static volatile int DEFLATER_POOL_CAPACITY = 256;
        /** Inflater pool capacity. Defaults to 128. */
        public static volatile int INFLATER_POOL_CAPACITY = 128;
        /**
         * Only holders of static settings; no instances.
         */
        private Gzip () {}
    }//class Gzip
    
    /** Zstandard settings. */
    public static final class Zstandard {
        /** Compression level (1-22). Defaults to 19. */
        public static volatile int COMPRESSION_LEVEL = 19;
        /** Buffer size in bytes. Defaults to 65536. */
        public static volatile int BUFFER_SIZE = 65536;
        /**
         * Only holders of static settings; no instances.
         */
        private Zstandard () {}
    }//class Zstandard
    
    /**
     * The fields are volatile, so a change is seen by compressors created afterwards on any thread
     * without locking.
     */
    private CompressionSettings () {} //no instances required
    
}//CompressionSettings
