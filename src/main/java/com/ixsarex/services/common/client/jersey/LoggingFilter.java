/*
 * Logs each client request's start and, once the response arrives, its method, sanitized URI,
 * status and elapsed time through a string consumer. The request filter stores a start timestamp
 * in a request property, and the response filter reads it back to compute the duration. Query
 * parameter names recorded in the custom auth state are passed to the sanitizer whenever the URI
 * is rendered.
 */
package com.ixsarex.services.common.client.jersey;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs client requests and their duration, with secrets sanitized.
 */
@Priority(CustomPriorities.LOGGING)
@Provider
public class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {
    private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger(LoggingFilter.class);
    /**
     * Request property name under which the start time is kept between the request and response
     * filter calls.
     */
    public static final String PARAM_TIME = "START_TIME";

    private final boolean logRequests;
    private final Consumer<String> logger;
    private final SecretsSanitizer secretsSanitizer;

    /**
     * Logs requests at debug level on the given logger.
     */
    public LoggingFilter(Logger logger) {
        this(true, logger);
    }

    public LoggingFilter(boolean logRequests, Logger logger) {
        this(logRequests, logger::debug);
    }

    public LoggingFilter(boolean logRequests, @Nullable Consumer<String> logger) {
        this(logRequests, new SecretsSanitizer(), logger);
    }
    public LoggingFilter(boolean logRequests, SecretsSanitizer secretsSanitizer, @Nullable Consumer<String> logger) {
        this.logRequests = logRequests;
        this.secretsSanitizer = secretsSanitizer;
        // A null consumer falls back to debug logging on this class's own logger.
        this.logger = logger != null ? logger : DEFAULT_LOGGER::debug;
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // log request start
        if (logRequests) {
            // The auth query parameter names are handed to the sanitizer together with the URI so
            // it can treat them as secrets.
            URI sanitizedUri = secretsSanitizer.sanitizeUri(requestContext.getUri(), authQueryParams(requestContext));
            logger.accept(String.format("%s request to %s started.", requestContext.getMethod(), sanitizedUri));
        }
        // set property for later usage while logging duration
        requestContext.setProperty(PARAM_TIME, new Date());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        // Skipped when logRequests is false, or when this class's request filter never ran for
        // this request and so no start time is present.
        if (logRequests && requestContext.getProperty(PARAM_TIME) != null) {

            Date endTime = new Date();
            Date startTime = (Date) requestContext.getProperty(PARAM_TIME);
            // Elapsed wall-clock milliseconds; for example, a start of 1000 and an end of 1250
            // give 250.
            long delta = endTime.getTime() - startTime.getTime();

            URI sanitizedUri = secretsSanitizer.sanitizeUri(requestContext.getUri(), authQueryParams(requestContext));
            StringBuilder logMessage = new StringBuilder();
            logMessage.append(requestContext.getMethod())
                    .append(" request to ").append(sanitizedUri)
                    .append(" finished with status ").append(responseContext.getStatus())
                    .append(" in ").append(delta).append(" ms.");

            // on error responses log the sanitized request body
            if (responseContext.getStatus() >= Response.Status.BAD_REQUEST.getStatusCode()) {
                // Reached only for status 400 and above, and only when the request carried an
                // entity, which is then sanitized before being appended.
                if (requestContext.hasEntity()) {
                    logMessage.append(" Request content: ").append(secretsSanitizer.sanitizeObject(requestContext.getEntity()));
                }
            }
            logger.accept(logMessage.toString());
        }
    }

    // query parameters that an authentication (an API key) added to the request
    private static Set<String> authQueryParams(ClientRequestContext requestContext) {
        // Anything other than a CustomAuthState, including null, yields an empty set.
        Object authState = requestContext.getProperty(CustomAuthState.CUSTOM_AUTH_STATE_KEY);
        return authState instanceof CustomAuthState ? ((CustomAuthState) authState).getQueryParams() : Collections.emptySet();
    }
}
