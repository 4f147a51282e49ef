/*
 * Turns the value a webhook script returns into HTTP response parts: status code, headers and
 * optional body. If the result is null or has no members, it falls back to status 200, no headers
 * and no body.
 */
package com.pelvaro.cdi.script.runner.webhook;

import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.Getter;

import org.apache.http.HttpStatus;

@Getter
public class WebhookResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final Optional<String> body;

    public WebhookResponse(@Nonnull JsPolyglotValue value) {
        if (value != null && value.isNotNull() && value.hasMembers()) {
            // A null statusCode member gives 200, so a result of {body: "ok"} yields status 200
            // with body "ok".
            statusCode = Optional.ofNullable(value.getMember("statusCode")).map(PolyglotValue::asInt).orElse(HttpStatus.SC_OK);
            headers = mapHeaders(value);
            body = Optional.ofNullable(value.getMember("body")).map(PolyglotValue::asString);
        } else {
            statusCode = HttpStatus.SC_OK;
            headers = Collections.emptyMap();
            body = Optional.empty();
        }
    }

    private Map<String, String> mapHeaders(JsPolyglotValue value) {
        final Map<String, String> headerMap = new HashMap<>();
        if (value.hasMember("headers")) {
            JsPolyglotValue headersValue = value.getMember("headers");
            // Headers must be an array of objects with name and value. A later entry with the same
            // name replaces an earlier one, because the map keeps one value per name.
            if (headersValue.isNotNull() && headersValue.hasArrayElements()) {
                for (int i = 0; i < headersValue.getArraySize(); i++) {
                    Map<String, String> jsValueMap = headersValue.getArrayElement(i).getAsStringMap();
                    headerMap.put(jsValueMap.get("name"), jsValueMap.get("value"));
                }
            }
        }
        return headerMap;
    }
}
