/*
 * Copies parts of an incoming HTTP request into the parameter map passed to the script, each under
 * a fixed key from RequestParameterKey. Query parameters and headers become string maps, and the
 * body becomes UTF-8 text. Each fill method writes only its own key, so they can be called in any
 * order.
 */
package com.pelvaro.cdi.script.runner.webhook;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class RequestMapper {

    static void fillQueryParameters(HttpRequest request, Map<String, Object> parameters) {
        // Everything after the first "?" is split on "&". Without a "?" the text is empty, the
        // filter drops the blank piece and the map stays empty. Values are not URL-decoded, so
        // "?a=1&b&a=2" gives {a=1,2, b=}.
        final String uri = request.getRequestLine().getUri();
        final Map<String, String> query = Arrays.stream(StringUtils.substringAfter(uri, "?").split("&"))
            .filter(StringUtils::isNotBlank)
            .map(p -> p.split("=", 2))
            // a parameter without "=" gets an empty value; a repeated parameter gets its values joined by ","
            .collect(Collectors.toMap(p -> p[0], p -> p.length > 1 ? p[1] : "", (first, next) -> first + "," + next));
        parameters.put(RequestParameterKey.QUERY_PARAMETERS.getKey(), query);
    }

    static void fillHeaders(HttpRequest request, Map<String, Object> parameters) {
        // Header names are compared exactly, so names that differ only in case stay separate
        // entries.
        final Map<String, String> headers = Arrays.stream(request.getAllHeaders())
            // a repeated header gets its values joined by ", "
            .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (first, next) -> first + ", " + next));
        parameters.put(RequestParameterKey.HEADERS.getKey(), headers);
    }

    static void fillBody(HttpEntityEnclosingRequest request, Map<String, Object> parameters) throws IOException {
        final HttpEntity requestEntity = request.getEntity();
        // A request without an entity leaves the body key absent instead of setting it to an empty
        // string.
        if (requestEntity != null) {
            final String body = IOUtils.toString(requestEntity.getContent(), StandardCharsets.UTF_8.name());
            parameters.put(RequestParameterKey.BODY.getKey(), body);
        }
    }

    @RequiredArgsConstructor
    @Getter
    enum RequestParameterKey {
        QUERY_PARAMETERS("queryStrings"),
        HEADERS("requestHeaders"),
        BODY("requestBody");

        private final String key;
    }
}
