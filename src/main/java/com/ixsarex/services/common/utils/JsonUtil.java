package com.ixsarex.services.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

    /**
     * Jackson JSON parser is thread-safe, so a single shared mapper instance is used.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonUtil() {
    }


    /**
     * Every caller shares this instance, so changing its configuration affects them all.
     */
    public static ObjectMapper objectMapper() {
        return mapper;
    }
}
