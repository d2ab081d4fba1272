package com.galvedor.jetty;

/**
 * The live directory of a running application, served below {@code /app/<appID>/} by
 * {@link AppDirectoryHandler}; provided by the host through {@link IExternalBrowserPages#getAppDirectory}.
 */
public interface IAppDirectory {

    /** The application's own appID. */
    String getAppID();

    /** A stamp that changes with the content of the directory, used in the ETags. */
    String getStamp();

    /** The time of the directory's version, in ms since the epoch. */
    long getVersionTime();

    /** The application page for the language (null for the default), with "%%APPID%%" in it. */
    String getPage(String lang);

    /** A generated file of the directory for the language, null when it has none. */
    GeneratedFile getFile(String name, String lang);

    /**
     * A generated file.
     * @param maxAge seconds that browsers may cache it, 0 or less for revalidation each time
     */
    record GeneratedFile(String mediaType, long maxAge, byte[] data) {}
}
