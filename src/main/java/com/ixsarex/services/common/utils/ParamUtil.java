/*
 * Reads a required string parameter from a map, failing with IllegalStateException when it is
 * missing or blank.
 */
package com.ixsarex.services.common.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class ParamUtil {

    public static String extractParam(String param, Map<String, Object> map) {
        // A value that is not a String makes this cast throw ClassCastException.
        final String value = (String) map.get(param);
        Validate.validState(StringUtils.isNotBlank(value), String.format("Parameter %s cannot be empty", param));
        return value;
    }

    private ParamUtil() {
        throw new AssertionError("No instances allowed");
    }
}
