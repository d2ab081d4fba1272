package com.galvedor.log;

import java.io.PrintStream;

/**
 * Keeps the console streams of the process as they were before any redirection.
 */
public final class ConsoleRedirector {

    /**
     * Taken when the class initializes, so only a System.setErr before that would be captured
     * instead.
     */
    private static final PrintStream realStdErr = System.err;

    private ConsoleRedirector() {}

    /** The standard error stream as it was when this class was loaded. */
    public static PrintStream getRealStdErr() {
        return realStdErr;
    }
}
