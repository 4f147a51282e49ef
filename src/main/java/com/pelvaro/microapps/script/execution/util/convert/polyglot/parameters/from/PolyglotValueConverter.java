package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

/**
 * Converts a script value to a Java value.
 *
 * @param <T> converted type
 */
@RequiredArgsConstructor
public abstract class PolyglotValueConverter<T> {

    private final Class<T> typeClass;

    /**
     * Returns converted value, null for a missing value, JS null or undefined.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    @Nullable
    public T convert(@Nullable PolyglotValue value) {
        if (value == null || !value.isPresent()) {
            return null;
        }
        try {
            return convertValue(value);
        } catch (IllegalArgumentException e) {
            // Passed on unwrapped so unsupported-type messages keep their exact wording.
            throw e;
        } catch (Exception e) {
            throw prepareException(value, e);
        }
    }

    protected abstract T convertValue(@Nonnull PolyglotValue value);

    protected IllegalArgumentException prepareException(PolyglotValue value, Exception cause) {
        // The cause message is appended when there is one. For example, "Cannot convert 'x' to
        // Integer: boom." or, without a message, "Cannot convert 'x' to Integer.".
        return new IllegalArgumentException(String.format("Cannot convert '%s' to %s%s", value, typeClass.getSimpleName(),
            cause != null && cause.getMessage() != null ? String.format(": %s.", cause.getMessage()) : "."), cause);
    }

    protected IllegalArgumentException prepareUnsupportedTypeException(PolyglotValue value) {
        return new IllegalArgumentException(String.format("Cannot convert '%s' to %s: Unsupported type.", value, typeClass.getSimpleName()));
    }
}
