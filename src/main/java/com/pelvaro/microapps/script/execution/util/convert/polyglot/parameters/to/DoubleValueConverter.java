/*
 * Turns any Number, or numeric text, into a Double. Empty text means no value and returns null;
 * other types are refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;

public class DoubleValueConverter extends AbstractValueConverter<Double> {

    public DoubleValueConverter() {
        super(Double.class);
    }

    @Override
    protected Double convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            var strValue = (String) value;
            if (strValue.isEmpty()) {
                return null;
            }
            // Double.valueOf accepts forms such as "1e3" and "NaN". Non-numeric text throws
            // NumberFormatException, which is a subclass of IllegalArgumentException.
            return Double.valueOf(strValue);
        }

        throw prepareUnsupportedTypeException(value);
    }
}
