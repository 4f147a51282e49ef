/*
 * Accepts an ISO local-date text or a value the polyglot layer reports as a date. Text is checked
 * first, and other values are refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.time.LocalDate;

import javax.annotation.Nonnull;

public class DatePolyglotValueConverter extends PolyglotValueConverter<LocalDate> {

    public DatePolyglotValueConverter() {
        super(LocalDate.class);
    }

    @Override
    protected LocalDate convertValue(@Nonnull PolyglotValue value) {
        if (value.isString()) {
            // A malformed date text throws DateTimeParseException, which the base convert wraps
            // with the value and LocalDate in the message.
            return LocalDate.parse(value.asString());
        }
        if (value.isDate()) {
            return value.asDate();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
