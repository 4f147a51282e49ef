/*
 * Takes a snapshot of an HTTP response for diagnostics. The constructor reads the body once as a
 * string and keeps either that text or the exception thrown while reading it. Each getter turns
 * one part of the response into a string or a list of strings, and any missing value becomes a
 * configurable placeholder, "<n/a>" by default. toString calls every getter in turn to build a
 * multi-line report, ending with the stored body and any reading error.
 */
package com.ixsarex.services.common.client.http;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Provides detailed information of an HTTP response.
 * <p>
 * Add new getters as needed.
 */
public final class ResponseDetail {
    /**
     * Placeholder returned wherever a value is absent, including inside single header, metadata
     * and cookie lines.
     */
    private final String empty;
    /**
     * Cached before the body is read, so hasEntity() later reports the state before the entity was
     * consumed.
     */
    private final boolean hasEntity;
    private final Response response;
    private final ResponseBodyReadingResult contents;

    public ResponseDetail(Response response) {
        this(response, "<n/a>");
    }

    /**
     * Reading the body happens here, so building a ResponseDetail consumes the response entity.
     */
    public ResponseDetail(Response response, String emptyValue) {
        this.empty = emptyValue;
        this.response = response;
        hasEntity = response.hasEntity();
        contents = loadContents(response);
    }

    /**
     * Never throws. A read failure becomes a failure result, and a response without an entity
     * becomes a success holding null. getContents then returns null in both cases, and only
     * getContentsReadingError tells them apart.
     */
    private ResponseBodyReadingResult loadContents(Response response) {
        try {
            return response.hasEntity()
                    ? ResponseBodyReadingResult.success(response.readEntity(String.class))
                    : ResponseBodyReadingResult.success(null);
        } catch (Exception e) {
            return ResponseBodyReadingResult.failure(e);
        }
    }

    @Nullable
    public String getContents() {
        return contents.getResponseBody();
    }

    @Nullable
    public Exception getContentsReadingError() {
        return contents.getReadingError();
    }

    /**
     * Returned as text so the report can append it directly; status 404 gives "404".
     */
    public String getStatusCode() {
        return Integer.toString(response.getStatus());
    }

    public String getStatusInfo() {
        // The response is known to be non-null because the constructor already called it. The
        // chain returns the placeholder when the status info or its reason phrase is null.
        return Optional.of(response)
                .map(Response::getStatusInfo)
                .map(Response.StatusType::getReasonPhrase)
                .orElse(empty);
    }

    /**
     * For the media type application/json this returns "application", and getMediaSubType returns
     * "json".
     */
    public String getMediaType() {
        return Optional.of(response)
                .map(Response::getMediaType)
                .map(MediaType::getType)
                .orElse(empty);
    }

    public String getMediaSubType() {
        return Optional.of(response)
                .map(Response::getMediaType)
                .map(MediaType::getSubtype)
                .orElse(empty);
    }

    public String getDate() {
        return Optional.of(response)
                .map(Response::getDate)
                .map(Date::toString)
                .orElse(empty);
    }

    public String getLocation() {
        return Optional.of(response)
                .map(Response::getLocation)
                .map(URI::toString)
                .orElse(empty);
    }

    /**
     * Response.getLength returns -1 when the length is unknown, so this can be "-1".
     */
    public String getLength() {
        return Integer.toString(response.getLength());
    }

    public List<String> getAllowedMethods() {
        // Copies the allowed-method set into a list, in the set's iteration order.
        return Optional.of(response)
                .map(Response::getAllowedMethods)
                .map(Lists::newArrayList)
                .map(list -> (List<String>) list)
                .orElse(Collections.emptyList());
    }

    /**
     * Null links are dropped instead of being replaced by the placeholder.
     */
    public List<String> getLinks() {
        return Optional.of(response)
                .map(Response::getLinks)
                .map(links -> links.stream()
                        .filter(Objects::nonNull)
                        .map(Link::toString)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * Gives the cached flag as "true" or "false" to match the other text fields of the report.
     */
    public String hasEntity() {
        return Boolean.toString(hasEntity);
    }

    /**
     * Each header value becomes its own "name = value" line, so a header with two values produces
     * two entries.
     */
    public List<String> getHeaders() {
        return Optional.of(response)
                .map(Response::getStringHeaders)
                .map(headers -> headers.entrySet()
                        .stream()
                        .flatMap(this::multimapEntryToString)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * Same flattening as getHeaders, but over object-valued metadata whose values are printed with
     * toString.
     */
    public List<String> getMetadata() {
        return Optional.of(response)
                .map(Response::getMetadata)
                .map(metadata -> metadata.entrySet()
                        .stream()
                        .flatMap(this::multimapEntryToString)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public List<String> getCookies() {
        return Optional.of(response)
                .map(Response::getCookies)
                .map(cookies -> cookies.entrySet()
                        .stream()
                        .map(this::cookieToString)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * Prints the cookie's comment, not its value. An entry with no cookie or no comment becomes
     * the bare placeholder instead of a "name = ..." line.
     */
    private String cookieToString(@Nullable Map.Entry<String, NewCookie> entry) {
        return Optional.ofNullable(entry)
                .map(Map.Entry::getValue)
                .map(NewCookie::getComment)
                .map(value -> String.format("%s = %s", getKeyOf(entry), value))
                .orElse(empty);
    }

    /**
     * Example with the default placeholder: Accept -> [a, null] yields "Accept = a" and "Accept =
     * <n/a>". A null entry or a null value list yields a single placeholder line.
     */
    private Stream<String> multimapEntryToString(@Nullable Map.Entry<String, ? extends List<?>> entry) {
        return Optional.ofNullable(entry)
                .map(Map.Entry::getValue)
                .map(values -> values.stream()
                        .map(value -> String.format("%s = %s",
                                getKeyOf(entry),
                                Optional.ofNullable(value)
                                        .map(Objects::toString)
                                        .orElse(empty)
                        )))
                .orElse(Stream.of(empty));
    }

    private String getKeyOf(@Nullable Map.Entry<String, ?> entry) {
        return Optional.ofNullable(entry)
                .map(Map.Entry::getKey)
                .orElse(empty);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder()
                .append("Response analysis.\n")
                .append("Status code:     ").append(getStatusCode()).append("\n")
                .append("Status info:     ").append(getStatusInfo()).append("\n")
                .append("Date:            ").append(getDate()).append("\n")
                .append("Location:        ").append(getLocation()).append("\n")
                .append("Length:          ").append(getLength()).append("\n")
                .append("Media type:      ").append(getMediaType()).append("\n")
                .append("Media sub-type:  ").append(getMediaSubType()).append("\n")
                .append("Has entity:      ").append(hasEntity()).append("\n")
                .append("Allowed methods: ").append(Joiner.on(", ").join(getAllowedMethods())).append("\n");
        result.append("\nHeaders:\n");
        getHeaders().forEach(header -> result.append(" ").append(header).append("\n"));
        result.append("\nCookies:\n");
        getCookies().forEach(cookie -> result.append(" ").append(cookie).append("\n"));
        result.append("\nMetadata:\n");
        getMetadata().forEach(meta -> result.append(" ").append(meta).append("\n"));
        result.append("\nLinks:\n");
        getLinks().forEach(link -> result.append(" ").append(link).append("\n"));
        result.append("\nContents:\n");
        // When the body was absent or failed to load, getContents is null, which StringBuilder
        // appends as the text "null".
        result.append(getContents());
        // The error section appears only when reading the body threw, and it shows only the
        // exception's message.
        if (getContentsReadingError() != null) {
            result.append("\nContents Reading Error:\n");
            result.append("Failed to read response body. ").append(getContentsReadingError().getMessage());
        }
        return result.toString();
    }

    /**
     * Response body reading UNION type, either success ({@code responseBody}) or failure ({@code readingError}).
     */
    private static class ResponseBodyReadingResult {
        /**
         * success never sets readingError and failure never sets responseBody; both are null after
         * a successful read of a response with no entity.
         */
        private final String responseBody;
        private final Exception readingError;

        private ResponseBodyReadingResult(@Nullable String responseBody, @Nullable Exception readingError) {
            this.responseBody = responseBody;
            this.readingError = readingError;
        }

        public static ResponseBodyReadingResult success( @Nullable String responseBody) {
            return new ResponseBodyReadingResult(responseBody, null);
        }

        public static ResponseBodyReadingResult failure(Exception readingError) {
            return new ResponseBodyReadingResult(null, readingError);
        }

        @Nullable
        public String getResponseBody() {
            return responseBody;
        }

        @Nullable
        public Exception getReadingError() {
            return readingError;
        }
    }
}
