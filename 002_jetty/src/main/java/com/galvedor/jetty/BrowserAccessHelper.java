package com.galvedor.jetty;

import java.util.function.BiPredicate;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Cross-origin access of the browsers to the applications.
 */
final class BrowserAccessHelper {

    private BrowserAccessHelper() {}

    /**
     * The filter that tells whether an origin is refused for an application: every origin that
     * {@link IExternalBrowserPages#isOriginAllowed} does not allow, all without pages.
     */
    static BiPredicate<String, String> newRefusedFilter(IExternalBrowserPages pages) {
        // With no pages every origin is refused, so no cross-origin request gets CORS headers.
        return (origin, appID) -> (pages == null) || !pages.isOriginAllowed(origin, appID);
    }

    /**
     * Gives a cross-origin request of an application (rerouted by {@link AppDirectoryHandler}) the
     * CORS headers when the filter does not refuse its origin for the application.
     */
    static void applyAccessFilter(Request request, Response response, BiPredicate<String, String> refusedFilter) {
        String origin = request.getHeaders().get(HttpHeader.ORIGIN);
        // Only requests rerouted into an application carry this wrapper. Its path value is what
        // the filter receives as the appID.
        UriRequestWrapper appRequest = Request.as(request, UriRequestWrapper.class);
        // Without an Origin header, an application request or a filter, no CORS headers are added.
        if ((origin == null) || (appRequest == null) || (refusedFilter == null))
            return;
        HttpURI uri = request.getHttpURI();
        if (origin.equalsIgnoreCase(uri.getScheme() + "://" + uri.getAuthority()))
            return; //same origin
        if (!refusedFilter.test(origin, appRequest.getPathValue()))
            CorsFilter.addJettyCorsHeaders(request, response);
    }
}
