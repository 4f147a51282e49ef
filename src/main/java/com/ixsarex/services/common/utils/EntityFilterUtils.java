/*
 * Reads typed parameters from per-entity filter strings such as key=value&key=value, held in the
 * execution context. Each typed getter delegates to the generic getter. That getter looks up the
 * entity's filter, parses it into a multimap with parseParameterValueMap and converts the first
 * value for the name. It falls back to the default whenever a step finds nothing or fails.
 */
package com.ixsarex.services.common.utils;

import com.google.common.base.Splitter;
import com.ixsarex.services.spi.ExecutionContext;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public final class EntityFilterUtils {

    public static final String PARAMETER_DELIMITER = "&";
    public static final String DEFAULT_KEY_VALUE_DELIMITER = "=";

    @Nullable
    public static Boolean getFilterParameterBooleanValue(ExecutionContext executionContext, String entityName, String filterParamName, @Nullable Boolean defaultValue) {
        // Boolean.parseBoolean never throws: any value other than true, in any case, gives false
        // rather than the default.
        return getFilterParameterValue(executionContext, entityName, filterParamName, defaultValue, Boolean::parseBoolean);
    }

    @Nullable
    public static Integer getFilterParameterIntegerValue(ExecutionContext executionContext, String entityName, String filterParamName, @Nullable Integer defaultValue) {
        // A non-numeric or empty value, such as limit=abc, makes parseInt throw and yields the
        // default.
        return getFilterParameterValue(executionContext, entityName, filterParamName, defaultValue, Integer::parseInt);
    }

    @Nullable
    public static String getFilterParameterStringValue(ExecutionContext executionContext, String entityName, String filterParamName, @Nullable String defaultValue) {
        return getFilterParameterValue(executionContext, entityName, filterParamName, defaultValue, Function.identity());
    }
  
    @Nullable
    public static <T> T getFilterParameterValue(ExecutionContext executionContext, String entityName, String filterParamName, @Nullable T defaultValue, Function<String, T> parser, String keyValueDelimiter) {
        final String entityFilter = executionContext.entityFilters().get(entityName);
        // An entity with no filter gives null here, which isBlank treats like an empty filter.
        if (StringUtils.isBlank(entityFilter)) {
            return defaultValue;
        }
        final List<String> values = parseParameterValueMap(entityFilter, keyValueDelimiter).get(filterParamName);
        if (values == null) {
            return defaultValue;
        }
        try {
            // Only the first occurrence counts, so "a=1&a=2" gives 1; the catch turns any parser
            // failure into the default.
            return parser.apply(values.get(0));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    @Nullable
    public static <T> T getFilterParameterValue(ExecutionContext executionContext, String entityName, String filterParamName, @Nullable T defaultValue, Function<String, T> parser) {
        return getFilterParameterValue(executionContext, entityName, filterParamName, defaultValue, parser, DEFAULT_KEY_VALUE_DELIMITER);
    }

    /**
     * Splits on &, drops blank pieces, trims the rest and splits each at its first delimiter.
     * Pieces without a delimiter are dropped. Keys keep first-seen order and values keep input
     * order, so "a=1& b = 2 &a=x=y&flag" gives {a=[1, x=y], b=[2]}.
     */
    public static Map<String, List<String>> parseParameterValueMap(String filter, String keyValueDelimiter) {
        return Arrays.stream(filter.split(PARAMETER_DELIMITER))
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .map(val -> splitQueryParameter(val, keyValueDelimiter))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.groupingBy(Tuple2::getT1, LinkedHashMap::new, Collectors.mapping(Tuple2::getT2, Collectors.toList())));
    }

    public static Map<String, List<String>> parseParameterValueMap(String filter) {
        return parseParameterValueMap(filter, DEFAULT_KEY_VALUE_DELIMITER);
    }


    private static Optional<Tuple2<String, String>> splitQueryParameter(String queryParameter, String keyValueDelimiter) {
        // limit(2) leaves any later delimiters inside the value, and trimResults strips spaces
        // around key and value; "a=" yields key a with an empty value.
        final List<String> list = Splitter.on(keyValueDelimiter).limit(2).trimResults().splitToList(queryParameter);
        Validate.validState(list.size() >= 1 && list.size() <= 2, String.format("Unexpected query parameter format %s", queryParameter));
        if (list.size() > 1) {
            String key = list.get(0);
            String value = list.get(1);
            return Optional.of(Tuples.of(key, value));
        } else {
            return Optional.empty();
        }
    }

    private EntityFilterUtils() {}

}
