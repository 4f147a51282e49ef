package com.ixsarex.services.common.client.jersey;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.apache.commons.lang3.Validate;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Provides a way to transfer properties between JAX-RS and Apache layers, based on a unique request ID.
 * To work, this interceptor/filter must be registered as both a request and response filter on the JAX-RS client,
 * and as an interceptor on the Apache HTTP client.
 * We store the data in a cache with short expiration time to ensure it will be removed if the interceptor/filter chain
 * is broken.
 */
public class JerseyToApacheContextHandover implements ClientRequestFilter, ClientResponseFilter, HttpRequestInterceptor {
    private final Set<String> sharedProperties;
    /**
     * Expiry after write bounds memory when the response filter never runs for a request, for
     * example when the call fails before a response.
     */
    private final Cache<String, Map<String, Object>> sharedContext =
            CacheBuilder.newBuilder().expireAfterWrite(Duration.of(10, ChronoUnit.MINUTES)).build();

    public JerseyToApacheContextHandover(Set<String> sharedProperties) {
        this.sharedProperties = sharedProperties;
    }

    /**
     * Executed on the Jersey filter chain
     */
    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // cache all configured properties to be used later on by Apache HTTP interceptor
        final String requestId = (String) requestContext.getHeaders().getFirst(HttpRequestIdFilter.REQUEST_ID_HEADER);
        // Requires HttpRequestIdFilter to have run first; if the header is missing, Validate
        // throws NullPointerException.
        Validate.notNull(requestId, "Request ID header must be present in the request");
        final Map<String, Object> properties = new HashMap<>();
        // Properties that are absent (null) are skipped, so they never overwrite anything on the
        // Apache side.
        sharedProperties.forEach(propertyId -> {
            final Object property = requestContext.getProperty(propertyId);
            if (property != null) {
                properties.put(propertyId, property);
            }
        });
        // Stored even when empty; a repeated call with the same ID replaces the earlier map.
        sharedContext.put(requestId, properties);
    }

    /**
     * Executed on the Apache HTTP filter chain
     */
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // load all properties from the cache based on request ID.
        // this assumes the same request ID is still in the headers at this level
        final Header requestId = request.getFirstHeader(HttpRequestIdFilter.REQUEST_ID_HEADER);
        // At the Apache layer the header must still be present; if it is missing, this throws
        // NullPointerException.
        Validate.notNull(requestId, "Request ID header must be present in the request");
        // No entry after expiry or invalidation; then nothing is copied.
        final Map<String, Object> ctx = sharedContext.getIfPresent(requestId.getValue());
        if (ctx != null) {
            for (Map.Entry<String, Object> entry : ctx.entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();

                // only set the property if it doesn't already exist in the context
                if (context.getAttribute(key) == null) {
                    context.setAttribute(key, value);
                }
            }
        }
    }

    /**
     * Executed on the Jersey filter chain after the request has been fully executed.
     * This makes sure that the shared context is removed from memory once not required anymore.
     */
    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        // remove the entry from the cache since we no longer need it
        final String requestId = (String) requestContext.getHeaders().getFirst(HttpRequestIdFilter.REQUEST_ID_HEADER);
        Validate.notNull(requestId, "Request ID header must be present in the request");
        // After this, later Apache calls with the same ID find no entry.
        sharedContext.invalidate(requestId);
    }
}
