package com.ixsarex.services.common.client.jersey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.message.internal.MessageBodyProviderNotFoundException;
import org.slf4j.Logger;

/**
 * Allow body logging and sanitation for the whole stream at a time.
 * Usage is currently focused on handling of error responses.
 */
@Priority(CustomPriorities.LOGGING)
public class BodyLoggingInterceptor implements ReaderInterceptor {
    private final Logger logger;
    private final SecretsSanitizer secretsSanitizer;

    public BodyLoggingInterceptor(Logger logger) {
        this(logger, new SecretsSanitizer());
    }

    public BodyLoggingInterceptor(Logger logger, SecretsSanitizer secretsSanitizer) {
        this.logger = logger;
        this.secretsSanitizer = secretsSanitizer;
    }

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
        // Drains the whole response into memory and closes the original stream, so the context
        // must get a replacement stream before proceed() is called.
        final byte[] bodyBytes = getBodyFromContext(context);
        // This decoded copy is used only for sanitizing and logging; the parser later reads the
        // raw bytes, so this charset choice never changes the parsed result.
        final String body = new String(bodyBytes, StandardCharsets.UTF_8);
        final String contentType = getContentTypeFromContext(context);

        /*
         * Reset the input stream and allow the JAX-RS implementation to do a regular flow of the parsing process.
         */
        String bodyToLog = null;
        boolean isBodySanitized = false;
        // Must run before proceed(); without it the body reader would get the already drained and
        // closed stream.
        context.setInputStream(new ByteArrayInputStream(bodyBytes));
        if (logger.isTraceEnabled()) {
            // Sanitizing only at trace level saves the cost otherwise; the flag lets the catch
            // block reuse this result.
            bodyToLog = secretsSanitizer.sanitizeBody(body, contentType);
            isBodySanitized = true;
            if (bodyToLog != null) {
                logger.trace("Received response with body:\n{}", bodyToLog);
            }
        }

        /*
         * NOTE: catch only MessageBodyProviderNotFoundException, so we won't overwrite other Exceptions thrown from registered filters
         */
        try {
            return context.proceed();
        } catch (MessageBodyProviderNotFoundException e) {
            // ensure that body for the log output is sanitized
            if (!isBodySanitized) {
                bodyToLog = secretsSanitizer.sanitizeBody(body, contentType);
            }

            final String message = String.format("Could not parse response of type '%s' \n%s", contentType, bodyToLog);
            // The message carries the content type and the sanitized body, never the raw body.
            throw new IllegalArgumentException(message, e);
        }
    }

    private byte[] getBodyFromContext(ReaderInterceptorContext context) throws IOException {
        // read the whole body at once so it can be logged and then replayed
        try (InputStream inputStream = context.getInputStream()) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    private String getContentTypeFromContext(ReaderInterceptorContext context) {
        MultivaluedMap<String, String> multivaluedMap = context.getHeaders();
        String contentType = null;
        if (multivaluedMap != null) {
            contentType = multivaluedMap.getFirst(HttpHeaders.CONTENT_TYPE);
        }
        // A missing header map or Content-Type gives an empty string, never null.
        return contentType != null ? contentType : StringUtils.EMPTY;
    }
}
