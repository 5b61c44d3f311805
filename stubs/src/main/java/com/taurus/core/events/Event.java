// Stand-in for the taurus framework's Event, which cannot be had: an event's parameters.
package com.taurus.core.events;

import java.util.Map;

public class Event {

    private final Map<String, Object> parameters;

    public Event(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }
}
