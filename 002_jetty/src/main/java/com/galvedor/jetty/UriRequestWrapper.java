/*
 * Wraps a Jetty request so that it reports a replacement URI, and carries a path value that
 * package code reads back through getPathValue.
 */
package com.galvedor.jetty;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;

final class UriRequestWrapper extends Request.Wrapper {
    private final HttpURI uri;
    private final String pathValue;

    /**
     * The wrapped request is kept by the superclass; only the URI and the path value are
     * overridden or added here.
     */
    UriRequestWrapper(Request request, HttpURI uri, String pathValue) {
        super(request);
        this.uri = uri;
        this.pathValue = pathValue;
    }

    @Override
    public HttpURI getHttpURI() {
        return this.uri;
    }

    /** The appID of the application that the request is rerouted for. */
    String getPathValue() {
        return this.pathValue;
    }
}
