package com.galvedor.jetty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * HTML pages of the web root.
 */
final class HtmlTemplates {

    /** The "not available" page of the web root. */
    static final String SORRY_PAGE = "iiziAppSorry.html";

    private HtmlTemplates() {}

    /** Inserts the script before the end of the page's head, else at the page's start. */
    static String insertScript(String page, String script) {
        if ((script == null) || script.isEmpty())
            return page;
        // Lower-cased so "</HEAD>" also matches. The first occurrence is used.
        int at = page.toLowerCase().indexOf("</head>");
        // Without a head end tag the script is prepended to the page.
        return (at < 0) ? script + page : page.substring(0, at) + script + page.substring(at);
    }

    /** The web root's "not available" page, null when absent. */
    static String loadSorryPage(String webRoot) throws IOException {
        File file = new File(webRoot, SORRY_PAGE);
        // A missing file or a directory of that name gives null.
        return file.isFile() ? Files.readString(file.toPath()) : null;
    }
}
