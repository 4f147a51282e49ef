/*
 * Immutable record of one pushed event: an id, a creation time, a type and a free-form payload
 * map. Code builds it through the Lombok builder, and Jackson builds it from JSON through the
 * annotated constructor.
 */
package com.pelvaro.cdi.script.runner.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
public class Event {

    @Getter
    private final String eventUuid;
    @Getter
    private final Instant eventCreatedAt;
    @Getter
    private final String eventType;
    @Getter
    private final Map<String, Object> payload;

    /**
     * Jackson binds each JSON property by name to the matching argument. The payload map is stored
     * as given, not copied.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public Event(@JsonProperty("eventUuid") String eventUuid,
                 @JsonProperty("eventCreatedAt") Instant eventCreatedAt,
                 @JsonProperty("eventType") String eventType,
                 @JsonProperty("payload") Map<String, Object> payload) {
        this.eventUuid = eventUuid;
        this.eventCreatedAt = eventCreatedAt;
        this.eventType = eventType;
        this.payload = payload;
    }
}
