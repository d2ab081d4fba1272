/*
 * Serves static files for GET and HEAD requests on a Jetty server, resolving each request path
 * through several mapping schemes. handle filters the method and per-application refusals, applies
 * the access filter, then delegates to ResourceHandler, which obtains content from the factory
 * chain built in newHttpContentFactory. The innermost ContentFactory rewrites some development
 * paths, returns the directory stylesheet directly, then tries tilde-redirected directories, then
 * lookupRedirectedResource, and finally swaps the result for a canonical redirection target. The
 * constructor's maps are stored as given and read on every lookup; m_devRootDirectory and
 * m_commonDirectory are set only in development mode.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.content.FileMappingHttpContentFactory;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.PreCompressedHttpContentFactory;
import org.eclipse.jetty.http.content.ResourceHttpContent;
import org.eclipse.jetty.http.content.ValidatingCachingHttpContentFactory;
import org.eclipse.jetty.http.content.VirtualHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.Resources;

class FileHandler extends ResourceHandler
{
    /**
     * First path segments that, in development mode, getContent moves from the custom run roots to
     * the devel run root.
     */
    private static final Set<String> devFolders = Set.of("D", "common", "jsc", "jsr", "css", "jquery");
    /**
     * Locations for which resolveCommonFile maps "common" paths onto m_commonDirectory.
     */
    private static final Set<String> runRootNames = Set.of("iiziRunDevel.root", "iiziRunCustom.root", "iiziRunCustomized.root");

    /**
     * Keyed by the text between the first character and the first '~' of a decoded path, with
     * backslashes turned into slashes.
     */
    private final Map<String, File> m_redirectedDirs;
    /**
     * Keyed by the location between "/$" and "$", and also by single names such as "izc..." paths
     * or "-build-" files without their leading slash.
     */
    private final Map<String, File> m_applicationsRoots;
    /**
     * Maps a canonical file to the file that toCanonicalResource serves in its place.
     */
    private final Map<File, File> m_canonicalRedirections;
    /**
     * Not final because it is assigned only in development mode; while null, getContent skips its
     * path rewriting.
     */
    private File m_devRootDirectory;
    private final File m_commonDirectory;

    private final IWSFileProviderServer m_fileProvider;
    private final IExternalBrowserPages m_externalPages;
    private final BiPredicate<String, String> m_refusedFilter;

    private final File m_indexFile;
    private final boolean m_dirAllowed;
    private final ResourceHttpContent m_dirCss;

    FileHandler(String rootPath, boolean dirAllowed, Map<String, File> redirectedDirs, Map<String, File> applicationsRoots, Map<File, File> canonicalRedirections,
            IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages)
            throws FileNotFoundException
    {
        // Uses the global development flag as the default mode.
        this(rootPath, dirAllowed, redirectedDirs, applicationsRoots, canonicalRedirections, fileProvider, externalPages, SystemConfig.isDevelopmentMode);
    }

    FileHandler(String rootPath, boolean dirAllowed, Map<String, File> redirectedDirs, Map<String, File> applicationsRoots, Map<File, File> canonicalRedirections,
            IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages, boolean isDevelopmentMode)
            throws FileNotFoundException
    {
        // Builds the default refusal filter from externalPages.
        this(rootPath, dirAllowed, redirectedDirs, applicationsRoots, canonicalRedirections, fileProvider, externalPages, isDevelopmentMode, BrowserAccessHelper.newRefusedFilter(externalPages));
    }

    FileHandler(String rootPath, boolean dirAllowed, Map<String, File> redirectedDirs, Map<String, File> applicationsRoots, Map<File, File> canonicalRedirections,
            IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages, boolean isDevelopmentMode, BiPredicate<String, String> refusedFilter)
            throws FileNotFoundException
    {
        m_externalPages = externalPages;
        m_refusedFilter = refusedFilter;
        m_redirectedDirs = redirectedDirs;
        m_applicationsRoots = applicationsRoots;
        m_canonicalRedirections = canonicalRedirections;
        m_fileProvider = fileProvider;
        final File rootDir = new File(rootPath);
        this.m_indexFile = new File(rootDir, "iiziApp.html");
        // Construction fails unless the root holds both iiziApp.html and iz/css/dir.css, so a
        // handler never exists without them.
        if(!m_indexFile.isFile())
            throw new FileNotFoundException("The iiziApp.html file is not found");
        setBaseResource(WSHelper.createResource(rootDir));
        final File dirCssFile = new File(rootDir, "iz/css/dir.css");
        if(!dirCssFile.isFile())
            throw new FileNotFoundException("The iz/css/dir.css stylesheet file is not found");
        final Resource dirCssResource = WSHelper.createResource(dirCssFile);
        // The stylesheet feeds Jetty's directory listings through VirtualHttpContentFactory and is
        // also kept in m_dirCss, which getContent returns directly.
        setStyleSheet(dirCssResource);
        m_dirCss = new ResourceHttpContent(dirCssResource, "text/css", ByteBufferPool.SIZED_NON_POOLING);
        m_dirAllowed = dirAllowed;
        setDirAllowed(dirAllowed);
        setEtags(true);
        // With ETags on, "no-cache" makes clients revalidate each time, so unchanged files can be
        // answered with 304.
        setCacheControl("no-cache");
        if(isDevelopmentMode) 
            m_devRootDirectory = applicationsRoots.get("iiziRunDevel.root");
        m_commonDirectory = isDevelopmentMode ? new File(rootDir, "common") : null;
    }

    @Override
    public boolean handle(final Request request, final Response response, final Callback callback) throws Exception
    {
        final String httpMethod = request.getMethod();
        // filtre de requêtes acceptables
        if (!HttpMethod.GET.is(httpMethod) && !HttpMethod.HEAD.is(httpMethod))
            return false;
        // Returning false declines the request so other handlers can try it; the refusal check
        // runs only when a name is extracted and external pages exist.
        final String appName = extractAppName(request.getHttpURI().getCanonicalPath());
        if (appName != null && m_externalPages != null) {
            if (m_externalPages.isAppRefusedOn(appName, WSHelper.getPortConfig(request))) {
                return false;
            }
        }
        if (WSHelper.DEBUG)
            ILog.INFO(getClass(), "> Handle  request: \"{}\"", request.getHttpURI());
        // Runs for every GET or HEAD that passed the refusal check, before the ResourceHandler
        // looks up any content.
        BrowserAccessHelper.applyAccessFilter(request, response, m_refusedFilter);
        final boolean result = super.handle(request, response, callback);
        if (WSHelper.DEBUG)
            ILog.INFO(getClass(), "< Handled request = \"{}\": \"{}\"", new Object[]{result, request.getHttpURI()});
        return result;
    }

    static String extractAppName(final String uri)
    {
        // The name is the text between "/$" and "$/" up to its first '/'. For "/$app/x$/y" the
        // result is "app", for "/$app$/y" too. A key starting with '/' yields null, so such
        // requests skip the refusal check.
        if (uri != null && uri.startsWith("/$")) {
            final int endIndex = uri.indexOf('$', 2);
            // A slash must follow the closing '$', so "/$app$" without a trailing slash yields
            // null.
            if (endIndex > 0 && (endIndex + 1 < uri.length()) && uri.charAt(endIndex + 1) == '/') {
                final String key = uri.substring(2, endIndex);
                final int slashIndex = key.indexOf('/');
                // For "/$$/y" the key is empty and no slash is found, so the empty string is
                // returned and checked for refusal.
                return slashIndex < 0 ? key : slashIndex > 0 ? key.substring(0, slashIndex) : null;
            }
        }
        return null;
    }

    /**
     * Tries, in order, the file provider, the "/$location$" forms, "/izc" paths and single
     * "-build-" names; null means nothing matched.
     */
    Resource lookupRedirectedResource(String decodedPath)
    {
        // /$appName$/inner/path --> inner/path

        if (WSHelper.DEBUG)
            ILog.INFO(getClass(), "lookupRedirectedResource: path = {}", decodedPath);
        // A path holding ':' or ".." returns null without consulting any source.
        if ((decodedPath.indexOf(':') < 0) && !decodedPath.contains("..")) { //$NON-NLS-1$
            // One replace pass turns "///" into "//", so the loop repeats until no doubled slash
            // remains.
            while(decodedPath.contains("//")) {
                decodedPath = decodedPath.replace("//", "/");
            }
            // The file provider takes priority over every other mapping.
            if(m_fileProvider != null) {
                final File file = m_fileProvider.getFileResourceFromExternalURL(decodedPath);
                if(file != null) {
                    return WSHelper.createResource(file);
                }
            }
            if (decodedPath.startsWith("/$")) { //$NON-NLS-1$
                final int appNameEndIndex = decodedPath.indexOf('$', 2);
                if (appNameEndIndex > 0) {
                    final String location = decodedPath.substring(2, appNameEndIndex);
                    // "/$location$" with nothing after it serves the registered root only if it is
                    // a regular file, not a directory.
                    if(appNameEndIndex + 1 == decodedPath.length()) {
                        final File appRoot = m_applicationsRoots.get(location);
                        if(appRoot != null && appRoot.isFile()) {
                            return WSHelper.createResource(appRoot);
                        }
                    } else if (decodedPath.charAt(appNameEndIndex + 1) == '/') {
                        final File appRoot = m_applicationsRoots.get(location);
                        // For "/$location$/a/b.js" this is "a/b.js"; for "/$location$/" it is
                        // empty.
                        final String resourcePath = decodedPath.substring(appNameEndIndex + 2);
                        // Development common files win over both the application root and external
                        // pages.
                        final File commonFile = resolveCommonFile(location, resourcePath);
                        if (commonFile != null) {
                            return WSHelper.createResource(commonFile);
                        }
                        final Object res;
                        if (resourcePath.isEmpty()) {
                            res = null;
                        } else {
                            // Asked before appRoot is examined, but its answer is used only when
                            // no root is registered for the location.
                            res = m_externalPages.getFileOrResource(location, resourcePath);
                        }
                        final String ref = location + ":/" + resourcePath; //$NON-NLS-1$
                        File f = appRoot;
                        // A registered root always wins, returning root/resourcePath without an
                        // existence check; getContent treats a missing result as not found.
                        if (f != null) {
                            if (!resourcePath.isEmpty())
                                f = new File(f, resourcePath);
                            return WSHelper.createResource(f);
                        }
                        // When neither a root nor an external result exists, the "/izc" and
                        // "-build-" checks below still run.
                        if (res != null) {
                            if (res instanceof WSJarResourceFile jarResFile) {
                                ILog.INFO(getClass(), "getFileOrResource(location=" + location + ", target=" + resourcePath + //$NON-NLS-1$
                                        ") --> ref = " + ref + ": FOUND " + res); //$NON-NLS-1$
                                return jarResFile.newResource();
                            } else if (res instanceof File resFile) {
                                ILog.INFO(getClass(), "getFileOrResource(location=" + location + ", target=" + resourcePath + //$NON-NLS-1$
                                        ") --> ref = " + ref + ": FOUND " + res); //$NON-NLS-1$
                                return WSHelper.createResource(resFile);
                            } else {
                                ILog.WARNING(getClass(), "Resource \"{}\" at location \"{}\" is not URL or File", new Object[]{resourcePath, location, res});
                                return null;
                            }
                        }
                    }
                }
            }
            // "/izcX/y" looks up the key "izcX/y", the whole path minus its leading slash.
            if(decodedPath.startsWith("/izc")) { //$NON-NLS-1$
                final File appRoot = m_applicationsRoots.get(decodedPath.substring(1));
                if(appRoot != null) {
                    ILog.INFO(getClass(), "getFileOrResource(path=" + decodedPath + //$NON-NLS-1$
                    ": FOUND " + appRoot); //$NON-NLS-1$
                    return WSHelper.createResource(appRoot);
                }
            }
            // Only one-segment paths qualify, e.g. "/app-build-2.zip" looks up "app-build-2.zip"
            // and is served only if it is a regular file.
            if(decodedPath.indexOf('/', 1) < 0 && decodedPath.contains("-build-")) { //$NON-NLS-1$
                final File appRoot = m_applicationsRoots.get(decodedPath.substring(1));
                if (appRoot != null && appRoot.isFile())
                    return WSHelper.createResource(appRoot);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns a file under m_commonDirectory only in development mode and for a run-root location;
     * e.g. "common/a.js" gives common/a.js under the root, without an existence check.
     */
    File resolveCommonFile(String location, String resourcePath)
    {
        if(m_commonDirectory == null || !runRootNames.contains(location)) {
            return null;
        }
        if(resourcePath.equals("common")) {
            return m_commonDirectory;
        }
        if (resourcePath.startsWith("common/")) {
            return new File(m_commonDirectory, resourcePath.substring("common/".length()));
        }
        return null;
    }
 
    /**
     * Wrapping order matters: the caching layer outermost revalidates entries older than 1000 ms,
     * precompressed variants are tried before the virtual stylesheet, and file mapping applies
     * only when a minimum mapped size is set.
     */
    protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized bufferPool)
    {
        HttpContent.Factory baseFactory = new ContentFactory(getBaseResource(), getMimeTypes(), bufferPool);
        int minMemoryMappedContentLength = getMinMappedFileSize();
        if (minMemoryMappedContentLength != 0)
            baseFactory = new FileMappingHttpContentFactory(baseFactory, minMemoryMappedContentLength, getMaxMappedFileSize());
        baseFactory = new VirtualHttpContentFactory(baseFactory, getStyleSheet(), "text/css", bufferPool);
        baseFactory = new PreCompressedHttpContentFactory(baseFactory, getPrecompressedFormats());
        baseFactory = new ValidatingCachingHttpContentFactory(baseFactory, Duration.ofSeconds(1).toMillis(), bufferPool);

        return baseFactory;
    }

    /**
     * An inner class so it can read the handler's maps and development fields on every lookup.
     */
    private class ContentFactory implements HttpContent.Factory
    {
        private final MimeTypes mimeTypes;
        private final ByteBufferPool.Sized sizedPool;

        private ContentFactory(Resource baseResource, MimeTypes mimeTypes, ByteBufferPool.Sized sizedPool)
        {
            // mimeTypes must be present because getContent always asks it for a type.
            this.mimeTypes = Objects.requireNonNull(mimeTypes, "mimeTypes cannot be null");
            this.sizedPool = sizedPool;
        }

        @Override
        public HttpContent getContent(String pathInContext) throws IOException
        {
            if (pathInContext == null)
                return null;
            // index marks where the first segment after a custom run-root prefix starts; for other
            // paths it stays 0 and the leading '/' makes endIndex 0, so no rewrite occurs.
            if(m_devRootDirectory != null) {
                int index = 0;
                if(pathInContext.startsWith("/$iiziRunCustom.root$/")) {
                    index = RunConfigurationWebServer.customRootPrefixLength;
                } else if(pathInContext.startsWith("/$iiziRunCustomized.root$/")) {
                    index = RunConfigurationWebServer.customizedRootPrefixLength;
                }
                final int endIndex = pathInContext.indexOf('/', index);
                if(endIndex > 0) {
                    final String s = pathInContext.substring(index, endIndex);
                    if(devFolders.contains(s))
                        // /$iiziRunCustom.root$/inner/cath/ --> /$iiziRunDevel.root$/inner/cath/
                        pathInContext = "/$iiziRunDevel.root$/" + pathInContext.substring(index - 1);
                }
            }
            try {
                // Served from memory only when directory listings are allowed; otherwise the path
                // is resolved like any other.
                if (m_dirAllowed && pathInContext.endsWith("/iz/css/dir.css"))
                    return m_dirCss;
                // The decoded form is used only for the tilde lookup; lookupRedirectedResource
                // receives the raw path.
                final String decodedPathInContext = Utilities.decodeSpecialURIChars(pathInContext);
                if (WSHelper.DEBUG)
                    ILog.INFO(getClass(), "WSResourceHttpContentFactory.getContent: pathInContext = {}, decodedPath = {}", new Object[]{pathInContext, decodedPathInContext});
                Resource resource = getRedirectedDirectoryResource(decodedPathInContext);
                // Resources.missing is true for null as well as for a resource that does not
                // exist, so both fall through to the next lookup.
                if(Resources.missing(resource)) {
                    resource = lookupRedirectedResource(pathInContext);
                    if (Resources.missing(resource)) {
                        resource = null;
                    }
                }
                if(resource == null)
                    return null;
                resource = toCanonicalResource(resource);
                // The MIME type comes from the raw path's extension and may be null for an unknown
                // one.
                return new ResourceHttpContent(resource, mimeTypes.getMimeByExtension(pathInContext), sizedPool);
            } catch (Throwable x) {
                final InvalidPathException ipe = new InvalidPathException(pathInContext, "Invalid PathInContext");
                ipe.initCause(x);
                throw ipe;
            }
        }

        private Resource getRedirectedDirectoryResource(final String decodedPath)
        {
            if (WSHelper.DEBUG)
                ILog.INFO(getClass(), "getRedirectedDirectoryResource: path = {}", decodedPath);
            // For "/docs~/a/b.txt" the key is "docs" and the path is "/a/b.txt"; the first
            // character is skipped, not checked.
            final int index = decodedPath.indexOf('~');
            if(index < 0) {
                return null;
            }
            final String key = decodedPath.substring(1, index).replace('\\', '/');
            final File rootDir = m_redirectedDirs.get(key);
            if(rootDir == null) {
                return null;
            }
            // The root must exist, be a directory and be readable; each failure yields null, the
            // first two with a warning.
            if(rootDir.exists()) {
                if(rootDir.isDirectory()) {
                    if(!rootDir.canRead()) {
                        return null;
                    }
                } else {
                    ILog.WARNING(getClass(), "Redirected directory \"{}\" is not a directory: \"{}\"", new Object[]{key, rootDir});
                    return null;
                }
            } else {
                ILog.WARNING(getClass(), "Redirected directory \"{}\" not found: \"{}\"", new Object[]{key, rootDir});
                return null;
            }
            final String path = decodedPath.substring(index + 1).replace('\\', '/');
            // "/docs~" and "/docs~/" both return the redirected root itself.
            if(path.isEmpty() || path.equals("/")) {
                return WSHelper.createResource(rootDir);
            }
            // "/docs~x" has no slash after '~' and is refused.
            if(path.charAt(0) != '/') {
                return null;
            }
            // Normalizing folds "..", so "/docs~/../x" lands beside the root; the parent walk then
            // reaches the filesystem top and returns null. File.equals compares path strings, so
            // rootDir must share this normalized form for any match.
            final File res = rootDir.toPath().normalize().resolve(path.substring(1)).normalize().toFile();
            if(res.exists()) {
                File f = res;
                boolean isOK = f.equals(rootDir);
                while(!isOK) {
                    final File parent = f.getParentFile();
                    if(parent == null) {
                        ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": cannot get the parent file of \"{}\"", new Object[]{path, rootDir, key, f});
                        return null;
                    }
                    isOK = parent.equals(rootDir);
                    f = parent;
                }
                if(isOK) {
                    return WSHelper.createResource(res);
                }
                ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": NOT A CHILD OF DIRECTORY!", new Object[]{path, rootDir, key});
                return null;
            }
            // A path inside the root that does not exist is logged at info level and yields null.
            ILog.INFO(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\"", new Object[]{path, rootDir, key});
            return null;
        }

        @Override
        public String toString()
        {
            return "WSResourceHttpContentFactory@" + hashCode();
        }
        
        
        private Resource toCanonicalResource(Resource resource)
        {
            if (resource != null) {
                // A resource without a filesystem path, such as one inside a jar, is returned
                // unchanged.
                final Path path = resource.getPath();

                // Replace the resource if its canonical file is redirected
                if (path != null) {
                    try {
                        final File file = path.toFile();
                        final File canonicalFile = file.getCanonicalFile();
                        // The canonical form resolves symbolic links and relative parts, so
                        // differently spelled paths to one file share a single redirection entry.
                        final File canonicalRedirectFile = m_canonicalRedirections.get(canonicalFile);
                        if(canonicalRedirectFile != null) {
                            // close current resource
                            if(resource instanceof Closeable closeable) {
                                try {
                                    closeable.close();
                                } catch(IOException ignored) {}
                            }
                            final Resource newResource = WSHelper.createResource(canonicalRedirectFile);
                            // A redirection target that does not exist leaves the original
                            // resource in place.
                            if(!Resources.missing(newResource)) {
                                resource = newResource;
                            }
                        }
                    } catch (IOException | InvalidPathException ignored) {
                        // unable to validate path for some reason
                    }
                }
            }
            return resource;
        }
    }
}
