/*
 * Accepts a script number only when it fits in int, so 2147483648 is refused rather than wrapped.
 * Null or undefined give null through the base convert.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;

public class IntegerPolyglotValueConverter extends PolyglotValueConverter<Integer> {

    public IntegerPolyglotValueConverter() {
        super(Integer.class);
    }

    @Override
    protected Integer convertValue(@Nonnull PolyglotValue value) {
        if (value.isNumber() && value.fitsInInt()) {
            return value.asInt();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
