// Stand-in for the Remote Designer handler, which is not part of these sources (see README): it
// hands every request on to the next handler.
package com.galvedor.jetty;

import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class RemoteDesignerHandler extends Handler.Abstract {

    private final BooleanSupplier allowed;

    public RemoteDesignerHandler(BooleanSupplier allowed) {
        this.allowed = allowed;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        return false;
    }
}
