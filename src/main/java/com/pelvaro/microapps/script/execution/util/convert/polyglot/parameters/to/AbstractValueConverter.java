/*
 * Base for converters that turn an incoming parameter object into type T. The public convert
 * method handles null and already-typed input itself, hands everything else to the subclass hook
 * convertValue, and makes any failure surface as a ValueConverterException naming the value, its
 * class and the target type.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

/**
 * @param <T> converted type
 */
@RequiredArgsConstructor
public abstract class AbstractValueConverter<T> {

    private final Class<T> typeClass;

    /**
     * Returns converted value. May return null
     */
    @Nullable
    public T convert(@Nullable Object value, @Nonnull ScriptContext context) {
        // Null input yields null here, so convertValue is never called with null.
        if (value == null) {
            return null;
        }
        // A value whose runtime class is already typeClass, e.g. a String given to the String
        // converter, is cast and returned without calling convertValue.
        if (value.getClass().isAssignableFrom(typeClass)) {
            return typeClass.cast(value);
        }
        // A ValueConverterException from a subclass already carries its message and is rethrown
        // unchanged; any other exception is wrapped, e.g. "Cannot convert 'abc' (java.lang.String)
        // to Long."
        try {
            return convertValue(value, context);
        } catch (ValueConverterException e) {
            throw e;
        } catch (Exception e) {
            throw prepareException(value, e);
        }
    }

    protected abstract T convertValue(@Nonnull Object value, @Nonnull ScriptContext context);

    protected ValueConverterException prepareException(Object value, String message, Exception cause) {
        return new ValueConverterException(String.format("Cannot convert '%s' (%s) to %s%s", value, value.getClass().getName(), typeClass.getSimpleName(),
            message != null ? String.format(": %s.", message) : "."), cause);
    }

    private ValueConverterException prepareException(Object value, Exception cause) {
        return prepareException(value, null, cause);
    }

    protected ValueConverterException prepareUnsupportedTypeException(Object value) {
        return prepareException(value, "Unsupported type", null);
    }
}
