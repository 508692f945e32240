/*
 * An event name and its parameter map; JsonMapper writes both fields into one JSON object.
 */
package com.supersonic.wisdom.library.domain.events;

import java.util.Map;

public class Event {
    public String name;
    public Map<String, Object> parameters;

    public Event(String name, Map<String, Object> parameters) {
        this.name = name;
        this.parameters = parameters;
    }
}
