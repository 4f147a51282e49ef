/*
 * Renders a context map as pretty-printed JSON and ignores the name argument.
 */
package com.pelvaro.console.runner.common.context.formatter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonContextFormatter implements ContextFormatter {
    @Override
    public String format(String name, Map<String, Object> context) {
        try {
            // A new mapper per call shares no state between calls, and a null map serializes as
            // "null".
            return new ObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(context);
        } catch (JsonProcessingException exception) {
            log.error("Error during the printing the context ");
            // Failures are logged and then rethrown unchecked, so callers never get partial text.
            throw new IllegalStateException(exception);
        }
    }
}
