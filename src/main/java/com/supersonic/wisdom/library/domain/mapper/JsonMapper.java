/*
 * Turns an Event into a JSON object with the keys name and parameters; a JSONException is printed
 * and swallowed, so the caller still gets whatever keys were set before the failure.
 */
package com.supersonic.wisdom.library.domain.mapper;

import com.supersonic.wisdom.library.domain.events.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

    /**
     * The event's name and its parameters as one JSON object.
     */
    public JSONObject toJson(Event event) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", event.name);
            json.put("parameters", new JSONObject(event.parameters));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
