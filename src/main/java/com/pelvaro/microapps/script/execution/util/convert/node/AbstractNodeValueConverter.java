package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

/**
 * Converts a value of JSON text (a {@link JsonNode}) to a Java value.
 *
 * @param <T> converted type
 */
@RequiredArgsConstructor
public abstract class AbstractNodeValueConverter<T> {

    private final Class<T> typeClass;

    /**
     * Returns converted value, null for a missing node or JSON null.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    @Nullable
    public T convert(@Nullable JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        try {
            return convertValue(node);
        } catch (IllegalArgumentException e) {
            // Rethrown unchanged so messages from prepareUnsupportedTypeException are not wrapped
            // twice. Base64 decoding errors are IllegalArgumentException, so they also arrive
            // without the prefix.
            throw e;
        } catch (Exception e) {
            // Other failures, such as a date parse error, are wrapped with the node and target
            // type.
            throw new IllegalArgumentException(String.format("Cannot convert '%s' to %s: %s", node, typeClass.getSimpleName(), e.getMessage()), e);
        }
    }

    protected abstract T convertValue(@Nonnull JsonNode node);

    protected IllegalArgumentException prepareUnsupportedTypeException(JsonNode node) {
        return new IllegalArgumentException(String.format("Cannot convert '%s' to %s: Unsupported type.", node, typeClass.getSimpleName()));
    }
}
