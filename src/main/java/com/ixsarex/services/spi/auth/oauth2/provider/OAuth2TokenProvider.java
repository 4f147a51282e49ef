/*
 * Base for the token providers: subclasses implement getAccessToken and refreshAccessToken and use
 * the shared helpers here. The helpers create the result type, open a small HTTP client and encode
 * the request body. The result type is created reflectively through its public no-argument
 * constructor, so every R must declare one. Bodies are encoded as a form or as JSON according to
 * the configured content type; for JSON, string values that parse as objects or arrays are sent as
 * nested structures.
 */
package com.ixsarex.services.spi.auth.oauth2.provider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixsarex.services.common.client.http.HttpClientConfig;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.utils.JsonUtil;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Configuration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;

import org.slf4j.Logger;

public abstract class OAuth2TokenProvider<R extends OAuth2Result> {

    /**
     * Upper bound, in minutes, that subclasses block while waiting for each HTTP response.
     */
    protected static final int REQUEST_TIMEOUT_IN_MINUTES = 2;

    protected final Class<R> resultClass;
    /**
     * May be null; it is passed to each RestClient as is.
     */
    protected final ServiceMonitor serviceMonitor;

    public OAuth2TokenProvider(final Class<R> resultClass) {
        this(resultClass, null);
    }

    public OAuth2TokenProvider(final Class<R> resultClass, @Nullable final ServiceMonitor serviceMonitor) {
        this.resultClass = resultClass;
        this.serviceMonitor = serviceMonitor;
    }

    protected R newResult() {
        try {
            // Any reflection failure, such as a missing public no-argument constructor or a
            // constructor that throws, becomes a ServiceException that keeps the cause.
            return resultClass.getConstructor().newInstance();
        } catch (final InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new ServiceException("Failed to instantiate authentication result", e);
        }
    }

    public abstract R getAccessToken(RequestAuthentication authentication, Map<String, String> payload, String authorizationURL, OAuth2Configuration.TokenContentType contentType);

    public abstract R refreshAccessToken(RequestAuthentication authentication, Map<String, String> payload, String authorizationURL, OAuth2Configuration.TokenContentType contentType);

    /**
     * Builds a new provider that allows one connection and one thread, named with the given
     * prefix. The caller owns it and must close it, as each subclass does with try-with-resources.
     */
    protected HttpClientProvider getHttpClientProvider(final String httpClientExecutorThreadsPrefix, final Logger logger) {
        return HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig()
                .setMaxConnections(1)
                .setMaxConnectionsPerRoute(1)
                .setThreadPoolSize(1)
                .setThreadNamePrefix(httpClientExecutorThreadsPrefix)
                .setLogger(logger));
    }

    protected Entity<?> buildEntity(final Map<String, String> payload, final OAuth2Configuration.TokenContentType contentType) {
        // Content types are compared by identity, so a null contentType reaches the final branch
        // and raises IllegalArgumentException instead of a NullPointerException.
        if (contentType == OAuth2Configuration.TokenContentType.APPLICATION_FORM_URLENCODED) {
            return Entity.form(new MultivaluedHashMap<>(payload));
        } else if (contentType == OAuth2Configuration.TokenContentType.APPLICATION_JSON) {
            // Values are first decoded by reformatJsonParams, so nested structures go out as JSON
            // rather than as quoted strings.
            return Entity.json(reformatJsonParams(payload));
        } else {
            throw new IllegalArgumentException("Token request with content type not supported: " + contentType);
        }
    }

    private Map<String, ?> reformatJsonParams(final Map<String, String> payload) {
        // Starts as a copy, so each key keeps its original string unless decoding succeeds.
        final Map<String, Object> newPayload = new HashMap<>(payload);

        for (final Map.Entry<String, String> entry : payload.entrySet()) {
            try {
                // A value such as {"a":1} becomes a map.
                try {   // try to parse object
                    final Map<String, Object> jsonValue = JsonUtil.objectMapper().readValue(entry.getValue(), new TypeReference<>() {
                    });
                    newPayload.put(entry.getKey(), jsonValue);
                } catch (final IOException e) { // parsing object failed - now try to parse array
                    // A value such as [{"a":1}] becomes a list of maps.
                    final List<Map<String, Object>> array = JsonUtil.objectMapper().readValue(entry.getValue(), new TypeReference<>() {
                    });
                    newPayload.put(entry.getKey(), array);
                }
            } catch (final IOException ignoreException) {   // leave value as it was. Force the value to be passed as string.
            }
        }
        return newPayload;
    }


}
