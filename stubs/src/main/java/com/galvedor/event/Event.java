// Stand-in for the property framework of the platform, which is not part of these sources (see README): a property event.
package com.galvedor.event;

public class Event {

    private final boolean remoteInduced;

    public Event(boolean remoteInduced) {
        this.remoteInduced = remoteInduced;
    }

    /** Whether the change came from the other end of the connection. */
    public boolean isRemoteInduced() {
        return remoteInduced;
    }
}
