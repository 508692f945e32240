/*
 * Carries a JsonMapper and has no mapping logic of its own.
 */
package com.supersonic.wisdom.library.domain.mapper;

public class EventMapper {
    public JsonMapper jsonMapper;

    public EventMapper(JsonMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }
}
