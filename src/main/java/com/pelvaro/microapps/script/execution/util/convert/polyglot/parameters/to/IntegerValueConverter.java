/*
 * Accepts only a Long or decimal text, so an Integer or Double input is refused. Empty text
 * returns null.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;

public class IntegerValueConverter extends AbstractValueConverter<Integer> {

    public IntegerValueConverter() {
        super(Integer.class);
    }

    @Override
    protected Integer convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        if (value instanceof Long) {
            // toIntExact throws ArithmeticException when the long is outside int range, for
            // example 3000000000, instead of wrapping it.
            return Math.toIntExact((Long) value);
        }
        if (value instanceof String) {
            var strValue = (String) value;
            if (strValue.isEmpty()) {
                return null;
            }
            // Text such as "1.5" or "abc" makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(strValue);
        }

        throw prepareUnsupportedTypeException(value);
    }
}
