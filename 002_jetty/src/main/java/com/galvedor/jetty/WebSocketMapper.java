/*
 * Installs on a servlet context a WebSocket mapping that either turns each upgrade request into an
 * InternalWebSocket or refuses it. The upgrade prefers the compressed subprotocol over the plain
 * one. It asks the acceptor for a listener, and only with a listener does it attach it, open the
 * socket and name the accepted subprotocol. A null acceptor, a missing subprotocol or a null
 * listener each end in a 403 and a null endpoint.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee11.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * Installs the WebSocket upgrade on a servlet context: each upgrade that offers the subprotocol
 * "iizi", or the compressed "iizic", becomes an {@link InternalWebSocket} handed to the acceptor.
 */
final class WebSocketMapper {

    /** The subprotocol of plain messages. */
    static final String SUBPROTOCOL = "iizi";
    /** The subprotocol of compressed messages, chosen when offered. */
    static final String COMPRESSED_SUBPROTOCOL = "iizic";

    private WebSocketMapper() {}

    static void install(ServletContextHandler handler, WebSocketAcceptor acceptor) {
        JettyWebSocketServletContainerInitializer.configure(handler, (context, container) ->
            container.addMapping("/*", (request, response) -> upgrade(acceptor, request, response)));
    }

    /** The endpoint of an upgrade, or null when it is refused. */
    private static InternalWebSocket upgrade(WebSocketAcceptor acceptor, JettyServerUpgradeRequest request,
            JettyServerUpgradeResponse response) throws IOException {
        // Preference order: when a client offers both, for example "iizic, iizi", the compressed
        // one wins.
        String subProtocol = request.hasSubProtocol(COMPRESSED_SUBPROTOCOL) ? COMPRESSED_SUBPROTOCOL
                : request.hasSubProtocol(SUBPROTOCOL) ? SUBPROTOCOL : null;
        // A null acceptor gets the same answer as a missing subprotocol, so the 403 message names
        // only the plain subprotocol even then.
        if ((subProtocol == null) || (acceptor == null)) {
            response.sendForbidden("WebSocket subprotocol \"" + SUBPROTOCOL + "\" is required");
            return null;
        }
        HttpServletRequest http = request.getHttpServletRequest();
        InternalWebSocket socket = new InternalWebSocket(subProtocol,
                InternalWebSocket.toSocketAddress(http.getRemoteAddr(), http.getRemotePort()),
                http.getRemoteAddr(), http.getRemoteHost(), WSHelper.getDomain(http, 0, "WebSocket"),
                http.getLocalPort(), request.isSecure(),
                WSHelper.getPortConfig(ServletContextRequest.getServletContextRequest(http)));
        WebSocketCommListener listener = acceptor.accept(socket);
        if (listener == null) {
            ILog.INFO(WebSocketMapper.class, "WebSocket from {} refused by the acceptor", http.getRemoteAddr());
            response.sendForbidden("WebSocket refused");
            return null;
        }
        // The listener is attached and the socket opened only after the acceptor has returned a
        // listener, so a refused socket is never opened.
        socket.setListener(listener);
        socket.open();
        response.setAcceptedSubProtocol(subProtocol);
        // Unless the flag allows Jetty's extensions, an empty list means no extension is
        // negotiated for this connection.
        if (!WSHelper.useJettyWebSocketExtensions)
            response.setExtensions(List.of());
        return socket;
    }
}
