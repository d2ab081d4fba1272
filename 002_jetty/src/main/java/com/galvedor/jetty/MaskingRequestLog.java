/*
 * Wraps a Jetty request log so that the values of the listed query names are replaced by a mask
 * before logging. log masks the request query with maskQuery and the Referer header with maskURL.
 * Both rely on isMaskedName for each parameter name. Only when either value changed does the
 * delegate get a request wrapper that exposes the masked URI and headers. The delegate is added as
 * a managed bean, so it starts and stops with this log.
 */
package com.galvedor.jetty;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

/**
 * Request log wrapper that masks the values of "magic" query names, like "pw", before the
 * request is passed to the delegate log.
 *
 * Only values in the request query and in the query of the Referer URL are masked.
 */
public class MaskingRequestLog extends ContainerLifeCycle implements RequestLog {
    public static final String MASK = "***";
    /**
     * Names are matched after lower-casing, and after percent-decoding when they contain '%', so
     * "PW" matches "pw".
     */
    private static final Set<String> maskedNames = Set.of("pw", "password", "prt", "v", "epw", "hash");
    private final RequestLog delegate;

    public MaskingRequestLog(RequestLog delegate) {
        this.delegate = Objects.requireNonNull(delegate);
        addBean(delegate, true);
    }

    @Override
    public void log(Request request, Response response) {
        HttpURI realUri = request.getHttpURI();
        String query = realUri.getQuery();
        String queryMasked = maskQuery(query);
        HttpFields fields = request.getHeaders();
        String ref = fields.get(HttpHeader.REFERER);
        String refMasked = maskURL(ref);
        boolean maskedQ = !Objects.equals(query, queryMasked);
        boolean maskedRef = !Objects.equals(ref, refMasked);

        // Unchanged requests go straight to the delegate, with no wrapper.
        if (!maskedQ && !maskedRef) {
            delegate.log(request, response);
        } else {
            HttpURI maskedUri = maskedQ ? HttpURI.build(realUri).query(queryMasked).asImmutable() : realUri;
            // put replaces all existing Referer values with the single masked one.
            HttpFields maskedHeaders = maskedRef ? HttpFields.build(fields).put(HttpHeader.REFERER, refMasked).asImmutable() : fields;
            delegate.log(new Request.Wrapper(request) {
                @Override
                public HttpURI getHttpURI() {
                    return maskedUri;
                }

                @Override
                public HttpFields getHeaders() {
                    return maskedHeaders;
                }
            }, response);
        }

    }

    public static String maskQuery(String query) {
        if (query != null && query.indexOf('=') >= 0) {
            StringBuilder sb = null;
            int last = 0;

            int i;
            // Each pass handles one '&'-separated pair, where i marks the pair's end at the next
            // '&' or at the end of the query.
            for(int next = 0; next < query.length(); next = i + 1) {
                i = query.indexOf('&', next);
                if (i < 0) {
                    i = query.length();
                }

                int eq = query.indexOf('=', next);
                // The check eq < i keeps an '=' that belongs to a later pair from being used; a
                // pair without '=' is left as is.
                if (eq >= 0 && eq < i && isMaskedName(query.substring(next, eq))) {
                    if (sb == null) {
                        sb = new StringBuilder(query.length());
                    }

                    // Copies everything since the last masked value up to and including '=', then
                    // appends the mask; last then skips the value, so "a=1&pw=s&b=2" becomes
                    // "a=1&pw=***&b=2".
                    sb.append(query, last, eq + 1).append(MASK);
                    last = i;
                }
            }

            // When nothing is masked, the input string itself is returned.
            return sb == null ? query : sb.append(query, last, query.length()).toString();
        } else {
            return query;
        }
    }

    public static String maskURL(String url) {
        int queryStart = url != null ? url.indexOf('?') : -1;
        if (queryStart < 0) {
            return url;
        } else {
            // Only the part between '?' and '#' is masked and the fragment is kept, so "/p?pw=x#f"
            // becomes "/p?pw=***#f".
            int fragmentStart = url.indexOf('#', queryStart);
            String query = fragmentStart < 0 ? url.substring(queryStart + 1) : url.substring(queryStart + 1, fragmentStart);
            String maskedQuery = maskQuery(query);
            if (maskedQuery.equals(query)) {
                return url;
            } else {
                String prefix = url.substring(0, queryStart + 1);
                return prefix + maskedQuery + (fragmentStart < 0 ? "" : url.substring(fragmentStart));
            }
        }
    }

    public static boolean isMaskedName(String name) {
        if (name.indexOf('%') >= 0) {
            try {
                // A malformed escape leaves the name undecoded; decoding also turns '+' into a
                // space.
                name = URLDecoder.decode(name, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep the undecoded name
            }
        }

        return maskedNames.contains(name.toLowerCase(Locale.ROOT));
    }
}
