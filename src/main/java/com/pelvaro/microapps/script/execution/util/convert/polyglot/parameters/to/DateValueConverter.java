/*
 * Maps a LocalDate, ISO date text or java.util.Date to the instant of midnight in the configured
 * script zone. Every other type is refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptSettings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converts a date to a JS {@code Date} at midnight in the script time zone ({@code script.timezone}).
 */
public class DateValueConverter extends AbstractTemporalValueConverter {

    @Override
    protected Instant convertToInstant(Object value) {
        // The zone is parsed from the setting on each call, so an unknown zone ID makes ZoneId.of
        // throw here.
        return convertToLocalDate(value).atStartOfDay(ZoneId.of(ScriptSettings.INSTANCE.getScriptTimezone())).toInstant();
    }

    private LocalDate convertToLocalDate(Object value) {
        if (value instanceof LocalDate) {
            return (LocalDate) value;
        }

        if (value instanceof String) {
            return LocalDate.parse((String) value);
        }

        if (value instanceof Date) {
            Date date = (Date) value;
            // The Date is first moved into the script zone, so the calendar day matches the
            // midnight used later. For example, 23:30 UTC in a UTC+2 zone gives the next day.
            return LocalDate.ofInstant(date.toInstant(), ZoneId.of(ScriptSettings.INSTANCE.getScriptTimezone()));
        }

        throw prepareUnsupportedTypeException(value);
    }
}
