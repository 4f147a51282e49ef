/*
 * Parses a JSON object from a stream into a string-keyed map and reports its format as "JSON".
 */
package com.pelvaro.console.runner.common.context.reader;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonContextReader implements ContextReader {

    @Override
    public Map<String, Object> read(InputStream inputStream) {
        try {
            return new ObjectMapper().readValue(inputStream, new TypeReference<Map<String, Object>>() {});
        } catch (IOException exception) {
            log.warn("Problem during the reading of context from the given stream: {}", exception.getMessage());
            // Unreadable or malformed input gives an empty mutable map instead of an exception, so
            // callers cannot tell a failure from an empty object.
            return new HashMap<>();
        }
    }

    @Override
    public String getFormatName() {
        return "JSON";
    }
}
