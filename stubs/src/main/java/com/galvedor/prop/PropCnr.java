// Stand-in for the property framework of the platform, which is not part of these sources (see README): a container of properties with its listeners.
package com.galvedor.prop;

import com.galvedor.event.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropCnr {

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    public boolean isDisposed() {
        return disposed;
    }

    public void addPropListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removePropListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void dispose() {
        disposed = true;
        listeners.clear();
    }
}
