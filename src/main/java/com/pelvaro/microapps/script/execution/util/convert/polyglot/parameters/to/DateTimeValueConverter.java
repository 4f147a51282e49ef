/*
 * Turns a ZonedDateTime, ISO text or a java.util.Date into the Instant that the temporal base
 * class wraps as a script date value.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

public class DateTimeValueConverter extends AbstractTemporalValueConverter {

    @Override
    protected Instant convertToInstant(Object value) {
        return convertToZonedDateTime(value).toInstant();
    }

    /**
     * Every accepted input becomes a ZonedDateTime first; only its instant is kept, so the zone
     * changes nothing but which moment is meant.
     */
    private ZonedDateTime convertToZonedDateTime(Object value) {
        if (value instanceof ZonedDateTime) {
            return (ZonedDateTime) value;
        }

        if (value instanceof String) {
            // ZonedDateTime.parse needs ISO-8601 text with an offset or zone; a local date-time
            // without one throws DateTimeParseException, which the base class wraps.
            return ZonedDateTime.parse((String) value);
        }

        if (value instanceof Date) {
            Date date = (Date) value;
            // UTC only serves to build the ZonedDateTime; the resulting instant is the same as the
            // Date's.
            return ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
        }

        throw prepareUnsupportedTypeException(value);
    }
}
