/*
 * Lets guest scripts push events. pushEvent turns a JS value or JSON string into a payload map,
 * adds a fixed integration descriptor, wraps it in an Event with a fresh UUID and timestamp, logs
 * it as JSON and returns a promise that is already resolved with undefined. The constructor
 * creates the mapper, but the script context must be set before any pushEvent call, because both
 * overloads and payload serialization read it.
 */
package com.pelvaro.cdi.script.runner.events;

import com.pelvaro.cdi.script.runner.events.exception.PlatformClientException;
import com.pelvaro.console.runner.common.utils.PolyglotValueUtils;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.JsPromiseExecutor;
import com.pelvaro.microapps.script.execution.util.JsValueSerializer;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.util.Asserts;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

@Slf4j
@ToString
@Accessors(chain = true)
public class Platform {

    private static final String EVENT_INTEGRATION_FIELD = "integration";
    /**
     * Shared by every instance and put into every payload under the reserved "integration" key,
     * where it is logged as a nested object.
     */
    private static final Integration INTEGRATION = Integration.builder()
            .id("70da0890-f4e2-4168-83f4-3e663f91a067")
            .title(Map.of("en", "Integration title", "es", "T\u00edtulo de integraci\u00f3n"))
            .iconUrl("https://icon.url")
            .build();

    @Getter
    @Setter
    private ObjectMapper mapper;
    @Getter
    @Setter
    private ScriptContext context;

    public Platform() {
        this.mapper = JsonMapper.builder().findAndAddModules().build();
    }

    @HostAccess.Export
    public Value pushEvent(String eventType) {
        // Passing undefined makes asMap return an empty map, so the event payload holds only the
        // integration field.
        return pushEvent(eventType, PolyglotValueUtils.createUndefined(context.getPolyglotContext()));
    }

    @HostAccess.Export
    public Value pushEvent(String eventType, Value eventValue) {
        Asserts.notBlank(eventType, "Event type is missing.");
        Map<String, Object> payload = asMap(PolyglotValue.asValue(eventValue));
        // The integration is added after parsing, so a script cannot set it itself. A payload that
        // already has the key is rejected.
        addIntegrationId(payload);
        var event = Event.builder()
                .eventUuid(UUID.randomUUID().toString())
                .eventCreatedAt(Instant.now())
                .eventType(eventType)
                .payload(payload)
                .build();

        try {
            // Serialization is used only for logging. If it fails, the push throws instead of
            // returning a rejected promise.
            log.info("Event has been pushed: " + mapper.writeValueAsString(event));
        } catch (JsonProcessingException e) {
            throw new PlatformClientException("Failed to parse event and log it: ", e);
        }
        // The event is only logged, so the promise resolves right away with undefined
        return JsPolyglotValue.newPromise(context, (resolve, reject) -> JsPromiseExecutor.lockingConsumer(resolve, context)
                .accept(context.asValue(PolyglotValueUtils.createUndefined(context.getPolyglotContext())))
        );
    }

    private void addIntegrationId(Map<String, Object> payload) {
        if (payload.containsKey(EVENT_INTEGRATION_FIELD)) {
            throw new PlatformClientException(
                    String.format("Event payload already contains reserved field \"%s\".", EVENT_INTEGRATION_FIELD)
            );
        }
        payload.put(EVENT_INTEGRATION_FIELD, INTEGRATION);
    }

    private Map<String, Object> asMap(PolyglotValue value) {
        // Null and undefined both give a fresh mutable map, so addIntegrationId can still put into
        // it.
        if (value.isNull() || value.isUndefined()) {
            return new HashMap<>();
        }
        // A string is parsed as JSON text as it is. Any other value is serialized first, so a JS
        // object such as {a: 1} becomes text that parses to a map with key "a".
        final String eventPayload =
                value.isString() ? value.as(String.class) :
                        new JsValueSerializer(context.getPolyglotContext()).serializeNative(value.asValue());
        try {
            // A JSON array or scalar cannot bind to a map, so it fails the same way as malformed
            // text, and the error message quotes the text received.
            return mapper.readValue(eventPayload, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException exception) {
            throw new PlatformClientException(
                    String.format(
                            "Failed to push event, expecting JS Object or valid JSON object, but received: \"%s\"",
                            eventPayload
                    ),
                    exception
            );
        }
    }
}
