/*
 * Accepts only a script boolean, so the string "true" or the number 1 is refused. Null or
 * undefined yield null through the base convert.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;

public class BooleanPolyglotValueConverter extends PolyglotValueConverter<Boolean> {

    public BooleanPolyglotValueConverter() {
        super(Boolean.class);
    }

    @Override
    protected Boolean convertValue(@Nonnull PolyglotValue value) {
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
