/*
 * Converts Integer values and numeric text into Long parameters.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;

public class LongValueConverter extends AbstractValueConverter<Long> {

    public LongValueConverter() {
        super(Long.class);
    }

    @Override
    protected Long convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        // Integer is widened to Long; other number types, such as Double, fall through to the
        // unsupported-type error.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String) {
            var strValue = (String) value;
            // An empty string means no value and yields null instead of an error; whitespace such
            // as " " is not empty and fails in Long.valueOf.
            if (strValue.isEmpty()) {
                return null;
            }
            // Non-numeric or out-of-range text makes Long.valueOf throw NumberFormatException,
            // which the base class wraps.
            return Long.valueOf(strValue);
        }

        throw prepareUnsupportedTypeException(value);
    }
}
