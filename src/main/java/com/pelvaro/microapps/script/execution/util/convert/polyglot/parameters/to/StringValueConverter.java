/*
 * Accepts only values that already are strings; the base class returns those unchanged, so any
 * other type that reaches convertValue is rejected.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;

public class StringValueConverter extends AbstractValueConverter<String> {

    public StringValueConverter() {
        super(String.class);
    }

    @Override
    protected String convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        throw prepareUnsupportedTypeException(value);
    }
}
