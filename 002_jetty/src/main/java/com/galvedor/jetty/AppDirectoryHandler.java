package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.http.EtagUtils;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.URIUtil;

/**
 * Serves the generated PWA files of the running applications below {@code /app/<appID>/}.
 *
 * <p>{@code /app/<appID>/} and {@code /app/<appID>/iiziApp.html} serve the application page (the page of the
 * application directory with the service-worker registration injected), {@code .../iiziAppSorry.html} serves the
 * "not available" page of the web root, and the resources accepted by {@link #isAllowedResource} are rendered by
 * the directory. Those responses carry an ETag derived from the directory {@linkplain IAppDirectory#getStamp()
 * stamp} and the content and a {@code Last-Modified} header from {@link IAppDirectory#getVersionTime()}; a
 * matching {@code If-None-Match} is answered with {@code 304 Not Modified}. Any other path below the application
 * is handed to the next handler, together with the application's appID.</p>
 *
 * <p>A URL with another spelling of the appID, or without a path after it, is redirected (302) to the canonical
 * one; an unknown application, or one refused on the request's port configuration, answers 404. Requests that are
 * not GET or HEAD below {@link #PREFIX} are delegated to the next handler.</p>
 */
public class AppDirectoryHandler extends Handler.Wrapper {
    
    // constants ///////////////////////////////////////////////////////////////////////////////////
    
    /** URI prefix followed by application directories. */
    public static final String PREFIX = "/app/";
    
    /**
     * The resources of an application directory served by name; the per-language manifests
     * ({@code manifest-<code>.webmanifest}) and the screenshots ({@code screenshots/<file>}) are
     * matched separately (see {@link #isAllowedResource}).
     */
    static final Set<String> ROOT_FILES = Set.of("sw.js", "offline.html",
            "manifest.webmanifest",
            "icon-192.png", "icon-512.png",
            "icon-192-maskable.png", "icon-512-maskable.png",
            "icon-192-monochrome.png", "icon-512-monochrome.png",
            "apple-touch-icon.png");
    
    // variables ///////////////////////////////////////////////////////////////////////////////////
    
    /** Root directory of the web server, where the static {@code iiziAppSorry.html} page is provided. */
    private final String webRoot;
    
    /**
     * Browser Access operations of the host: supplies the live application directory served for
     * each {@code appID} (see {@link IExternalBrowserPages#getAppDirectory}) and its Analytics settings.
     */
    private final IExternalBrowserPages browserPages;
    
    // constructors ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Construction.
     *
     * @param webRoot Root directory of the web server.
     * @param browserPages Browser Access operations of the host.
     * @param handler Next handler, invoked for everything that is not below {@link #PREFIX}.
     */
    public AppDirectoryHandler (String webRoot, IExternalBrowserPages browserPages, Handler handler) {
        super(handler);
        this.webRoot = webRoot;
        this.browserPages = browserPages;
    }//AppDirectoryHandler
    
    // because of Handler //////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean handle (Request request, Response response, Callback callback) throws Exception {
        // The canonical path is used so that dot segments and encoded separators are resolved
        // before the prefix test; a null canonical path falls through to the next handler.
        HttpURI uri = request.getHttpURI();
        String path = uri.getCanonicalPath();
        String method = request.getMethod();
        if ((path == null) || !path.startsWith(PREFIX) ||
            !(HttpMethod.GET.is(method) || HttpMethod.HEAD.is(method)))
            return super.handle(request, response, callback);
        
        // the first segment after the prefix is the appID (percent-decoded); a missing '/' after it means the bare container
        int firstSlash = path.indexOf('/', PREFIX.length());
        // For "/app/X%2FY/a.js" the raw segment is "X%2FY" and only then decoded to "X/Y", so an
        // encoded slash never splits the appID from the resource.
        String encodedAppID = (firstSlash < 0 ? path.substring(PREFIX.length()) : path.substring(PREFIX.length(), firstSlash));
        String requestedAppID = URIUtil.decodePath(encodedAppID);
        // A path of exactly "/app/" or "/app//..." yields an empty appID and is not treated as an
        // application.
        if (requestedAppID.isEmpty())
            return super.handle(request, response, callback);
        
        // an unknown or refused application answers 404
        IAppDirectory dir = getAppDirectory(requestedAppID);
        // The refusal is asked with the directory's own appID, not the requested spelling, so
        // every spelling of one application gets the same answer.
        if ((dir == null) || isAppRefused(dir.getAppID(), request)) {
            Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        
        String appID = dir.getAppID(); //the directory's own appID
        String resource = (firstSlash < 0 ? null : path.substring(firstSlash));
        // Both the bare container and a differently spelled appID redirect, so every served
        // response lives under one canonical URL, which keeps the service-worker scope and the
        // ETags consistent.
        if ((resource == null) || !requestedAppID.equals(appID)) {
            // redirect to the canonical URL: the directory's appID, and a trailing slash for the bare container
            String to = PREFIX + appID + (resource == null ? "/" : resource);
            String query = uri.getQuery();
            if ((query != null) && !query.isEmpty())
                to += "?" + query; //preserve e.g. the language selection
            // The redirect target is relative to the server, so the scheme and host of the request
            // are kept.
            Response.sendRedirect(request, response, callback, HttpStatus.FOUND_302, to, false);
            return true;
        }
        
        // simple path/file access onto the directory
        String decoded = URIUtil.decodePath(resource);
        // The resource always starts with '/' here, because it is taken from the first slash after
        // the appID, so substring(1) cannot fail.
        String file = decoded.substring(1); //the relative path to resource
        // An empty file name covers "/app/X/", the URL the redirect above produces.
        if (file.isEmpty() || file.equals("iiziApp.html")) {
            sendAppPage(request, response, callback, dir);
            return true;
        }
        if (file.equals("iiziAppSorry.html")) {
            // works only when the webroot provides the page
            if (!sendSorryPage(response, callback, appID))
                Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        if (isAllowedResource(file)) {
            String lang = getLang(request);
            // The language applies to the per-language files; a null language selects whatever the
            // directory treats as the default.
            IAppDirectory.GeneratedFile generated = dir.getFile(file, lang);
            if (generated != null) {
                // a resource of the application directory: served from memory
                long maxAge = generated.maxAge();
                // A maxAge of zero or below makes the browser revalidate each time, which the ETag
                // turns into a cheap 304.
                sendBytes(request, response, callback, dir, generated.mediaType(),
                        (maxAge > 0 ? "max-age=" + maxAge : "no-cache"), file.equals("offline.html"), generated.data());
            } else
                // not provided by the directory
                Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        // These checks run only after the directory files, so an allowed name is never rejected by
        // them; anything with "..", a scheme-like colon or a nested "/app/" is refused before
        // rerouting.
        if (decoded.startsWith("/app/") || (decoded.indexOf(':') >= 0) || decoded.contains("..")) {
            // refuse paths that could leave the application
            Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        // any other file of the application: handed to the next handler with the path below the
        // application and the application's appID
        HttpURI.Immutable reroutedURI = HttpURI.build(uri).path(resource).asImmutable();
        return super.handle(new UriRequestWrapper(request, reroutedURI, appID), response, callback);
    }//handle
    
    // package methods /////////////////////////////////////////////////////////////////////////////
    
    /**
     * @param file Resource name below an application directory.
     * @return Whether it is a resource of the application directory to be served.
     */
    static boolean isAllowedResource (String file) {
        // A manifest must be a single segment and a screenshot exactly one level deep, so
        // "manifest-en.webmanifest" and "screenshots/a.png" pass while "screenshots/x/a.png" does
        // not.
        return ROOT_FILES.contains(file)                                                             ||
               (file.startsWith("manifest-") && file.endsWith(".webmanifest") && (file.indexOf('/') < 0)) ||
               (file.startsWith("screenshots/") && (file.indexOf('/', "screenshots/".length()) < 0) &&
                !file.contains(".."));
    }//isAllowedResource
    
    // private methods /////////////////////////////////////////////////////////////////////////////
    
    /**
     * The live directory of {@code appID}, asking the host (fault-isolated).
     *
     * @param appID As requested (percent-decoded).
     * @return The directory, or {@code null} when no such application is running (or the host failed).
     */
    private IAppDirectory getAppDirectory (String appID) {
        // Without a host no application exists, so every request below the prefix answers 404.
        if (browserPages == null)
            return null;
        try {
            return browserPages.getAppDirectory(appID);
        } catch (RuntimeException t) {
            // The requested appID comes straight from the URL, so it is shortened before it is
            // logged.
            ILog.WARNING(this.getClass(), "Failed getting the application directory for /app/" +
                         BrowserGate.RejectionLog.truncate(appID, 64) + "/: " + t);
            return null;
        }
    }//getAppDirectory
    
    /**
     * Asks the host: is the running {@code appID} NOT allowed at the connection's port configuration?
     * Fault-isolated like {@link #getAppDirectory} and fail-closed when the host failed.
     */
    private boolean isAppRefused (String appID, Request request) {
        try {
            // Unlike getAppDirectory, browserPages is not checked here; this is reached only after
            // a directory was found, which needs a host.
            return browserPages.isAppRefusedOn(appID, WSHelper.getPortConfig(request));
        } catch (RuntimeException t) {
            ILog.WARNING(this.getClass(), "Failed asking whether application \"" + appID +
                         "\" is served on the request's port configuration, refused: " + t);
            // A host failure refuses the application, so a failure never serves it on a port
            // configuration it may not use.
            return true;
        }
    }//isAppRefused

    /**
     * Sends the application page: the "not available" page instead for a rejected browser (when the
     * webroot provides it), else the directory's page for the requested language with the
     * {@code %%APPID%%} placeholder replaced by the encoded appID, the Analytics script and the
     * service-worker registration inserted.
     */
    private void sendAppPage (Request request, Response response, Callback callback, IAppDirectory dir) throws IOException {
        String appID = dir.getAppID();
        String userAgent = request.getHeaders().get(HttpHeader.USER_AGENT);
        BrowserGate.Entry rejection = BrowserGate.rejects(userAgent);
        // When the webroot has no "not available" page, the rejected browser still gets the normal
        // application page.
        if ((rejection != null) && sendSorryPage(response, callback, appID)) { //when impossible the page follows
            // The rejection is logged only when the page was actually sent.
            BrowserGate.REJECTIONS.log(rejection, userAgent, appID);
            return;
        }
        String lang = getLang(request);
        String page = dir.getPage(lang); //"%%APPID%%" still in
        // The placeholder is replaced before the scripts are inserted, so a "%%APPID%%" text
        // inside the inserted scripts is left untouched.
        page = page.replace("%%APPID%%", BrowserGate.encodeAppID(appID));
        page = HtmlTemplates.insertScript(page, AppAnalytics.script(getAnalyticsSettings(appID, lang), SystemConfig.isDevelopmentMode));
        page = HtmlTemplates.insertScript(page, serviceWorkerScript(appID));
        // The ETag covers the finished page, so a change of the language, the Analytics settings
        // or the appID encoding changes it even when the directory stamp stays the same.
        sendBytes(request, response, callback, dir, "text/html;charset=utf-8", "no-cache", true, page.getBytes(StandardCharsets.UTF_8));
    }//sendAppPage
    
    /**
     * Sends {@code bytes} with a strong ETag derived from the directory
     * {@linkplain IAppDirectory#getStamp() stamp} and the payload bytes, answered with {@code 304 Not
     * Modified} on a matching {@code If-None-Match} (see {@link #matchesIfNoneMatch}), and
     * {@code Last-Modified} from the directory's {@linkplain IAppDirectory#getVersionTime() version time};
     * {@code cacheControl} is the endpoint-specific caching policy.
     *
     * @param sameOrigin Adds {@code Referrer-Policy: same-origin}.
     */
    private static void sendBytes (Request request, Response response, Callback callback,
            IAppDirectory dir, String mediaType, String cacheControl, boolean sameOrigin, byte[] bytes) {
        // The stamp alone would not tell the languages of one resource apart; hashing the bytes
        // gives each variant its own ETag.
        String etag = computeEtag(dir.getStamp(), bytes);
        HttpFields.Mutable headers = response.getHeaders();
        headers.put(HttpHeader.CONTENT_TYPE, mediaType);
        headers.put(HttpHeader.CACHE_CONTROL, cacheControl);
        // These headers are set before the If-None-Match check so that a 304 carries the same ETag
        // and validators as the 200.
        headers.putDate(HttpHeader.LAST_MODIFIED, dir.getVersionTime());
        headers.put(HttpHeader.ETAG, etag);
        if (sameOrigin)
            headers.put("Referrer-Policy", "same-origin");
        if (matchesIfNoneMatch(request.getHeaders(), etag)) {
            response.setStatus(HttpStatus.NOT_MODIFIED_304); //an empty 304 must not carry a Content-Length
            // A null buffer with last=true completes the response with no body.
            response.write(true, null, callback);
            return;
        }
        response.setStatus(HttpStatus.OK_200);
        headers.put(HttpHeader.CONTENT_LENGTH, bytes.length);
        response.write(true, ByteBuffer.wrap(bytes), callback);
    }//sendBytes
    
    /**
     * The {@code lang} parameter from the request's query ({@code null} when absent or when the
     * query is malformed).
     */
    private static String getLang (Request request) {
        try {
            // Any runtime failure of the query parsing is caught, so a malformed query never fails
            // the page.
            return Request.extractQueryParameters(request).getValue("lang");
        } catch (RuntimeException ignored) { //a malformed query selects no language
            return null;
        }
    }//getLang
    
    /**
     * The Analytics settings of the host for {@code appID}, fault-isolated like every host operation.
     * @param lang Language, see {@link IExternalBrowserPages#getAppAnalytics(String, String)}.
     */
    private AppAnalytics.Settings getAnalyticsSettings (String appID, String lang) {
        // Without a host the page is built with null settings.
        if (browserPages == null)
            return null;
        try {
            return browserPages.getAppAnalytics(appID, lang);
        } catch (RuntimeException t) {
            ILog.WARNING(this.getClass(), "Failed getting the Analytics settings for appID=" + appID + ": " + t);
            return null;
        }
    }//getAnalyticsSettings
    
    /**
     * The service-worker registration script of the application page: registers the directory's
     * {@code sw.js} with the application's scope after {@code load} (only where the browser supports
     * service workers), exposes the registration as {@code window.swPush} and resolves the promise
     * {@code window.swPushReady} with it, or with {@code null} when the registration failed.
     */
    static String serviceWorkerScript (String appID) {
        // The appID is inserted as it stands into a JavaScript string, so the result depends on
        // the appID holding no quote.
        String path = PREFIX + appID + "/";
        return "<script>" +
               "if('serviceWorker' in navigator)" +
               "window.swPushReady=new Promise(function(ok){" +
               "addEventListener('load',function(){" +
               "navigator.serviceWorker.register('" + path + "sw.js',{scope:'" + path + "'})" +
               ".then(function(r){" +
               "window.swPush=r;" +
               "ok(r);},function(e){" +
               "console.error('Service Worker registration failed',e);" +
               "ok(null);" +
               "});});});" +
               "</script>\n";
    }//serviceWorkerScript
    
    /**
     * The strong ETag of an application-directory resource: the directory stamp followed by the
     * start of the SHA-256 hash of the payload bytes.
     *
     * @return The ETag including the quotes, e.g. {@code "stamp-ab59a7ab1274"}.
     */
    static String computeEtag (String fingerprint, byte[] bytes) {
        try {
            // A fresh MessageDigest per call, as instances are not shareable between threads.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            // the first 6 bytes of the hash, as 12 hex chars
            return "\"" + fingerprint + "-" + HexFormat.of().formatHex(hash, 0, 6) + "\"";
        } catch (NoSuchAlgorithmException t) {
            // SHA-256 is always available
            throw new InternalError(t);
        }
    }//computeEtag
    
    /**
     * Whether the request's {@code If-None-Match} matches {@code etag}: a {@code "W/"} prefix of the
     * list entries is stripped (weak comparison), {@code *} matches everything.
     */
    static boolean matchesIfNoneMatch (HttpFields request, String etag) {
        // Several If-None-Match header lines are each split, so a match in any of them counts.
        for (String entry: request.getValuesList(HttpHeader.IF_NONE_MATCH)) {
            for (String value: splitHeaderValues(entry)) {
                // Stripping "W/" lets a weak validator from the client match the strong ETag,
                // which is the weak comparison that If-None-Match calls for.
                if (value.startsWith("W/"))
                    value = value.substring("W/".length()); //weak comparison
                if ("*".equals(value) || EtagUtils.matches(etag, value))
                    return true;
            }
        }
        return false;
    }//matchesIfNoneMatch
    
    /**
     * Splits an HTTP field value into the entries of a comma-separated list: commas <i>inside</i>
     * {@code "..."} quoted strings are part of the value. Entries are trimmed; empty entries are dropped.
     */
    static List<String> splitHeaderValues (String field) {
        List<String> values = new ArrayList<>(4);
        boolean quoted = false;
        int start = 0;
        int end = field.length();
        // The loop runs one step past the end with a virtual ',' so the last entry is flushed
        // without a separate step after the loop.
        for (int i = 0; i <= end; ++i) {
            char ch = (i < end ? field.charAt(i) : ',');
            // An unbalanced quote keeps every later comma in the same entry; for 'a, "b,c", d' the
            // entries are a, "b,c" and d.
            if (ch == '"')
                quoted = !quoted; //quoted strings protect their commas
            else if ((ch == ',') && !quoted) {
                String value = field.substring(start, i).trim();
                if (!value.isEmpty())
                    values.add(value);
                // The comma itself is skipped so it never starts the next entry.
                start = i +1;
            }
        }//for all
        return values;
    }//splitHeaderValues
    
    /**
     * Serves the "not available" page if the webroot provides it.
     * @return Whether the page has been sent.
     */
    private boolean sendSorryPage (Response response, Callback callback, String appID) throws IOException {
        String sorry = HtmlTemplates.loadSorryPage(webRoot);
        // A null page from the webroot lets the callers choose the fallback: a 404 or the normal
        // application page.
        if (sorry == null)
            return false;
        // application-specific information, fault-isolated
        BrowserGate.AppInfo info = null;
        if (browserPages != null) {
            // A host failure only drops the application-specific information; the page is still
            // sent.
            try {
                info = browserPages.getAppSorryInfo(appID);
            } catch (RuntimeException t) {
                ILog.WARNING(this.getClass(), "Browser gate: failed getting the app information for appID=" + appID + ": " + t);
            }
        }
        byte[] data = BrowserGate.buildSorryPage(sorry, info).getBytes(StandardCharsets.UTF_8);
        // The page is sent with 200 and no ETag, so every request receives it in full.
        response.setStatus(HttpStatus.OK_200);
        HttpFields.Mutable headers = response.getHeaders();
        headers.put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        headers.put(HttpHeader.CONTENT_LENGTH, data.length);
        response.write(true, ByteBuffer.wrap(data), callback);
        return true;
    }//sendSorryPage
    
}//AppDirectoryHandler
