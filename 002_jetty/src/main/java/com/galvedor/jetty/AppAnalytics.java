package com.galvedor.jetty;

/**
 * The Analytics script of the application pages.
 */
public final class AppAnalytics {

    /**
     * The Analytics settings of an application.
     * @param scriptURL the URL of the Analytics script
     */
    public record Settings(String scriptURL) {}

    private AppAnalytics() {}

    /** The script loading Analytics; empty without settings and in development mode. */
    static String script(Settings settings, boolean development) {
        // The empty string makes HtmlTemplates.insertScript return the page unchanged.
        if ((settings == null) || development)
            return "";
        // Quotes in the URL are escaped so they cannot end the src attribute early.
        return "<script async src=\"" + settings.scriptURL().replace("\"", "&quot;") + "\"></script>\n";
    }
}
