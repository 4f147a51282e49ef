/*
 * Returns a script string as it is. Numbers, booleans and objects are refused rather than turned
 * into text, and null or undefined give null through the base convert.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;

public class StringPolyglotValueConverter extends PolyglotValueConverter<String> {

    public StringPolyglotValueConverter() {
        super(String.class);
    }

    @Override
    protected String convertValue(@Nonnull PolyglotValue value) {
        if (value.isString()) {
            return value.asString();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
