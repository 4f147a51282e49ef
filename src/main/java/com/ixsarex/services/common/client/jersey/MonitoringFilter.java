/*
 * Records each outgoing client call as an HttpRequestEntry for a ServiceMonitor. The request
 * filter builds the entry with the method, a sanitized URL, a sanitized request body and masked
 * headers, stamps the start time, and stores both the entry and the monitor as request properties.
 * The response filter reads the entry back, adds duration, status and, for non-2xx responses, the
 * response body, then hands it to the monitor. handleInvocationError builds a separate entry for a
 * call that failed without a response. With no monitor configured, the response and error paths do
 * nothing.
 */
package com.ixsarex.services.common.client.jersey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.MoreObjects;
import com.ixsarex.services.common.client.http.HttpOperationBuilder;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.monitor.impl.MonitoringUtils;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;
import com.ixsarex.services.common.utils.JsonUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.message.MessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To be used as a global ClientFilter to monitor all outgoing HTTP invocations
 */
@Priority(CustomPriorities.LOGGING)
public class MonitoringFilter implements ClientRequestFilter, ClientResponseFilter {
    private static final Logger logger = LoggerFactory.getLogger(MonitoringFilter.class);
    /**
     * Both property names are prefixed with this class name; the monitor's ends in
     * service_monitor, the suffix LimitedSizeResponseInterceptor searches for.
     */
    private static final String PROPERTY_REQUEST_ENTRY = MonitoringFilter.class.getName() + ".request_entry";
    private static final String PROPERTY_SERVICE_MONITOR = MonitoringFilter.class.getName() + ".service_monitor";

    @Nullable
    private final ServiceMonitor serviceMonitor;

    private final SecretsSanitizer secretsSanitizer = new SecretsSanitizer();
    /**
     * Names of headers whose values are logged after value sanitizing; every other header except
     * Authorization is replaced by the mask.
     */
    private final Set<String> loggedHeaders;

    public MonitoringFilter(@Nullable ServiceMonitor serviceMonitor) {
        this(serviceMonitor, Collections.emptySet());
    }

    /**
     * @param loggedHeaders - headers that should NOT BE MASKED in logging entry
     */
    public MonitoringFilter(@Nullable ServiceMonitor serviceMonitor, Set<String> loggedHeaders) {
        this.serviceMonitor = serviceMonitor;
        this.loggedHeaders = loggedHeaders;
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        long now = System.currentTimeMillis();
        // A missing auth state becomes an empty one, so only the sanitizer's own rules apply to
        // the URL.
        CustomAuthState authState = MoreObjects.firstNonNull((CustomAuthState) requestContext.getProperty(CustomAuthState.CUSTOM_AUTH_STATE_KEY), new CustomAuthState());

        HttpRequestEntry entry = new HttpRequestEntry()
                .setMethod(MonitoringUtils.getMethod(requestContext.getMethod()))
                .setUrl(getRequestUrl(requestContext, authState.getQueryParams()))
                .setRequestBody(getRequestBody(requestContext))
                .setRequestHeaders(getHeaders(requestContext.getHeaders()))
                .setStartTime(Instant.ofEpochMilli(now))
                .setProtocol(OperationTelemetry.Protocol.REST);
        // The entry is built even when no monitor is set, and the monitor property is stored as
        // is, null included.
        requestContext.setProperty(PROPERTY_REQUEST_ENTRY, entry);
        requestContext.setProperty(PROPERTY_SERVICE_MONITOR, this.serviceMonitor);
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        if (this.serviceMonitor == null) {
            return;
        }
        // Relies on this instance's request filter having stored the entry for the same request.
        HttpRequestEntry entry = (HttpRequestEntry) requestContext.getProperty(PROPERTY_REQUEST_ENTRY);

        long startTimeMillis = entry.getStartTime().toEpochMilli();
        long endTimeMillis = System.currentTimeMillis();

        // Duration runs from the start time stamped in the request filter; for example, a start of
        // 5000 ms and a current time of 5320 ms give 320.
        entry.setDurationMillis(endTimeMillis - startTimeMillis)
                .setStatus(responseContext.getStatus());
        if (!isSuccessful(responseContext)) {
            // only log the response entity separately for failed responses
            entry.setResponseEntity(getEntity(responseContext));
        }
        serviceMonitor.addEntry(entry);
    }

    /**
     * Used when a call failed before any response existed. The start time is the moment of the
     * error and no duration or status is set. The URL is sanitized without auth query parameters,
     * because no request context is available here.
     */
    public void handleInvocationError(HttpOperationBuilder operationBuilder, Throwable t) {
        if (this.serviceMonitor == null) {
            return;
        }
        HttpRequestEntry entry = new HttpRequestEntry()
                .setStartTime(Instant.now())
                .setMethod(operationBuilder.getHttpMethod())
                .setUrl(Objects.toString(secretsSanitizer.sanitizeUri(operationBuilder.getTarget().getUri())))
                .setError(t.getMessage())
                .setProtocol(OperationTelemetry.Protocol.REST);
        serviceMonitor.addEntry(entry);
    }

    @Nullable
    private String getRequestUrl(ClientRequestContext requestContext, Set<String> blacklistedParams) {
        // Objects.toString with a null default keeps a null sanitized URI as null rather than the
        // text "null".
        return Objects.toString(secretsSanitizer.sanitizeUri(requestContext.getUri(), blacklistedParams), null);
    }

    @Nullable
    private String getRequestBody(ClientRequestContext requestContext) throws IOException {
        Object entity = requestContext.getEntity();

        // Picks sanitization by entity type, checked in this order: collections, maps, forms
        // through their multivalued map view, strings by media type, and anything else through
        // generic object sanitizing.
        Object sanitizedObject;
        if (entity == null) {
            sanitizedObject = null;
        } else if (entity instanceof Collection) {
            sanitizedObject = secretsSanitizer.sanitizeValues((Collection) entity);
        } else if (entity instanceof Map) {
            sanitizedObject = secretsSanitizer.sanitizeMap((Map) entity);
        } else if (entity instanceof Form) {
            // The double cast only turns the form's multivalued string map into the raw map type
            // the sanitizer accepts.
            sanitizedObject = secretsSanitizer.sanitizeMap((Map<Object, Object>) (Map) ((Form) entity).asMap());
        } else if (entity instanceof String) {
            sanitizedObject = sanitizeStringEntity((String) entity, requestContext);
        } else {
            sanitizedObject = secretsSanitizer.sanitizeObject(entity);
        }

        // A null sanitized body leaves the entry's request body null.
        return sanitizedObject != null ? getFormattedRequestBody(sanitizedObject, requestContext) : null;
    }

    @Nullable
    private String sanitizeStringEntity(String entity, ClientRequestContext requestContext) throws IOException {
        return secretsSanitizer.sanitizeBody(entity, getMediaType(requestContext));
    }

    private String getMediaType(ClientRequestContext requestContext) {
        return requestContext.getMediaType().toString();
    }

    private String getFormattedRequestBody(Object sanitizedObject, ClientRequestContext requestContext) {
        String result = sanitizedObject.toString();
        String headerString = requestContext.getHeaderString(javax.ws.rs.core.HttpHeaders.CONTENT_TYPE);
        // Re-serializes as JSON only when Content-Type equals application/json exactly and the
        // body is a map; a value with a charset parameter keeps the toString form.
        if (MediaType.APPLICATION_JSON.equals(headerString) && sanitizedObject instanceof Map) {
            try {
                result = JsonUtil.objectMapper().writeValueAsString(sanitizedObject);
            } catch (JsonProcessingException e) {
                // On failure the toString form computed above is kept.
                logger.error("Sanitized JSON could not be formatted. {}", sanitizedObject, e);
            }
        }
        return result;
    }

    private Map<String, String> getHeaders(MultivaluedMap<String, Object> headers) {
        // Each header becomes one string entry, with multiple values joined by ", ".
        return headers.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, this::getHeaderValue));
    }

    private String getHeaderValue(Map.Entry<String, List<Object>> header) {
        // Authorization values are masked one by one rather than hidden entirely; the name is
        // compared with String.equals, so letter case matters.
        if (HttpHeaders.AUTHORIZATION.equals(header.getKey())) {
            return header.getValue()
                    .stream()
                    .map(MonitoringUtils::maskAuthorizationHeaderValue)
                    .collect(Collectors.joining(", "));
        } else if (loggedHeaders.contains(header.getKey())) {
            return header.getValue()
                    .stream()
                    .map(value -> secretsSanitizer.sanitizeValue(Objects.toString(value, null)))
                    .collect(Collectors.joining(", "));
        } else {
            // Headers not listed in loggedHeaders appear only as the mask, with their value
            // hidden.
            return SecretsSanitizer.MASK;
        }
    }

    private boolean isSuccessful(ClientResponseContext responseContext) {
        // Any status outside the 2xx family, including 3xx redirects, counts as unsuccessful.
        return responseContext.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
    }

    @Nullable
    private String getEntity(ClientResponseContext responseContext) {
        if (!responseContext.hasEntity()) {
            return null;
        }

        try {
            InputStream stream = responseContext.getEntityStream();
            // Ensures mark support before the stream is read for logging; the wrapped stream is
            // then set back as the entity stream below.
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }

            // Content-Encoding and the charset from the response media type are passed along to
            // decode the body text.
            String entityString = MonitoringUtils.getEntityString(
                    stream,
                    responseContext.getHeaders().getFirst(HttpHeaders.CONTENT_ENCODING),
                    MessageUtils.getCharset(responseContext.getMediaType())
                    );

            responseContext.setEntityStream(stream);

            return entityString;

        } catch (IOException | IllegalArgumentException e) {
            // Read failures do not fail the call: the error text itself becomes the recorded
            // entity.
            String message = String.format("Unable to read response entity: %s", e.getMessage());
            logger.warn(message, e);
            return message;
        }
    }
}
