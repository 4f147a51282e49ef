/*
 * Builds functions that turn a raw error body into message text, for use as a custom error body
 * deserializer, and formats labelled message fragments. The JSON deserializer parses the body with
 * one shared ObjectMapper only when the response media type is JSON-compatible, then maps the
 * parsed object to a string; any other media type returns the body unchanged.
 */
package com.ixsarex.services.common.client.http.error;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for creating custom error body deserializers.
 * 
 */
public final class HttpErrorBodyDeserializers {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private HttpErrorBodyDeserializers() {
    }

    public static <E> BiFunction<String, Response, String> jsonDeserializer(Class<E> errorClass,
            Function<E, String> toStringMapper) {
        return (body, response) -> {
            if (response.getMediaType().isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                try {
                    return toStringMapper.apply(OBJECT_MAPPER.readValue(body, errorClass));
                } catch (IOException exception) {
                    // BiFunction cannot throw checked exceptions, so parse failures are rethrown
                    // unchecked; ServiceHttpClientException catches them and keeps the raw body.
                    throw new IllegalStateException("IOException caught where not expected.", exception);
                }
            } else {
                return body;
            }
        };
    }

    /**
     * For partName "Code" and message " bad " the result is "Code: bad."; a blank message gives an
     * empty string even when a part name is set.
     */
    public static String createErrorMessagePart(@Nullable String partName, @Nullable String message) {
        var partNameWithSuffix = StringUtils.isBlank(partName) ? "" :
                StringUtils.appendIfMissing(partName, ": ");
        return StringUtils.isBlank(message) ? "" :
                partNameWithSuffix + StringUtils.appendIfMissing(message.trim(), ".");
    }

}
