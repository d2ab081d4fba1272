// Stand-in for the property framework of the platform, which is not part of these sources (see README): a listener of property events.
package com.galvedor.event;

@FunctionalInterface
public interface EventListener {

    void onEvent(Event event);
}
