/*
 * Mutable record of one HTTP or other protocol call for monitoring. Lombok generates getters,
 * setters that return this for chaining, and a toString that includes every field, request body
 * and headers among them.
 */
package com.ixsarex.services.common.monitor;

import com.ixsarex.services.common.client.http.HttpMethod;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;

import java.time.Instant;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class HttpRequestEntry implements MonitorEntry {
    private HttpMethod method;
    private String url;
    private String requestBody;
    private Map<String, String> requestHeaders;
    private Instant startTime;
    /**
     * Boxed types let null stand for a duration or status that has not been set.
     */
    private Long durationMillis;
    private Integer status;
    private String responseEntity;
    private String error;
    private OperationTelemetry.Protocol protocol;
}
