/*
 * Immutable description of an integration: an id, titles keyed by language code such as "en" or
 * "es", and an icon URL. Code builds it through the builder, and Jackson reads it from JSON
 * through the property-named constructor.
 */
package com.pelvaro.cdi.script.runner.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Integration {

    private final String id;
    private final Map<String, String> title;
    private final String iconUrl;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public Integration(
            @JsonProperty("id") String id,
            @JsonProperty("title") Map<String, String> title,
            @JsonProperty("iconUrl") String iconUrl) {
        this.id = id;
        this.title = title;
        this.iconUrl = iconUrl;
    }
}
