/*
 * Common type for monitoring events; in JSON, a type property of HTTP or RESPONSE_SIZE selects the
 * concrete entry class.
 */
package com.ixsarex.services.common.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = HttpRequestEntry.class, name = "HTTP"),
        @JsonSubTypes.Type(value = HttpResponseSizeEntry.class, name = "RESPONSE_SIZE")
})
public interface MonitorEntry {
}
