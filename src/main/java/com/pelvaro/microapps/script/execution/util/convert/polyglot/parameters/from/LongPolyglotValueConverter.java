/*
 * Accepts a script number only when it fits in long. A larger magnitude is refused with the
 * unsupported-type message instead of being wrapped.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;

public class LongPolyglotValueConverter extends PolyglotValueConverter<Long> {

    public LongPolyglotValueConverter() {
        super(Long.class);
    }

    @Override
    protected Long convertValue(@Nonnull PolyglotValue value) {
        if (value.isNumber() && value.fitsInLong()) {
            return value.asLong();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
