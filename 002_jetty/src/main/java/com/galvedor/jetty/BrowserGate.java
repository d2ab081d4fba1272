package com.galvedor.jetty;

import com.galvedor.ILog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jetty.util.StringUtil;

/**
 * Keeps browsers that cannot run the application page, such as those without service workers,
 * away from it: they get the "not available" page.
 */
public final class BrowserGate {

    /**
     * A browser that cannot run the application page.
     * @param marker the text of the User-Agent header that names it
     */
    public record Entry(String name, String marker) {}

    /**
     * Application information shown on the "not available" page in place of "%%APPNAME%%".
     */
    public record AppInfo(String appName) {}

    /** Browsers without service workers. */
    static final List<Entry> ENTRIES = List.of(
            new Entry("Internet Explorer", "Trident/"),
            new Entry("Internet Explorer", "MSIE "),
            new Entry("Opera Mini", "Opera Mini/"));

    static final RejectionLog REJECTIONS = new RejectionLog();

    private BrowserGate() {}

    /** The entry of a browser that cannot run the application page, else null. */
    static Entry rejects(String userAgent) {
        // A null User-Agent is never rejected. The first matching entry wins, so either IE marker
        // yields the same name.
        if (userAgent != null)
            for (Entry entry: ENTRIES)
                if (userAgent.contains(entry.marker()))
                    return entry;
        return null;
    }

    /** The appID encoded for the page, as a URL path segment. */
    static String encodeAppID(String appID) {
        // URLEncoder uses form encoding, where a space becomes "+". A path segment needs "%20".
        // Example: "my app" gives "my%20app".
        return URLEncoder.encode(appID, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The "not available" page with the application's name, escaped, in place of "%%APPNAME%%". */
    static String buildSorryPage(String page, AppInfo info) {
        // Missing info or a missing name leaves the placeholder replaced by nothing.
        String name = ((info == null) || (info.appName() == null)) ? "" : info.appName();
        // The name is escaped so it cannot add markup to the page.
        return page.replace("%%APPNAME%%", StringUtil.sanitizeXmlString(name));
    }

    /** Logs the browsers that were sent the "not available" page. */
    static final class RejectionLog {

        void log(Entry entry, String userAgent, String appID) {
            // Both values are cut so one request cannot make an arbitrarily long log line.
            ILog.INFO(BrowserGate.class, "Browser gate: {} gets the \"not available\" page of appID={}, User-Agent: {}",
                    entry.name(), truncate(appID, 64), truncate(userAgent, 200));
        }

        /** The text cut to max characters followed by "...", "null" for null. */
        static String truncate(String text, int max) {
            if (text == null)
                return "null";
            // Example: truncate("abcdef", 3) gives "abc...". Text of exactly max characters is
            // kept whole.
            return (text.length() <= max) ? text : text.substring(0, max) + "...";
        }
    }
}
