// Stand-in for the taurus framework's IEventListener, which cannot be had.
package com.taurus.core.events;

public interface IEventListener {

    void handleEvent(Event event);
}
