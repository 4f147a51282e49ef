/*
 * Joda-Time helper that parses text by trying several formats in turn, plus a conversion from SQL
 * dates.
 */
package com.ixsarex.services.common.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public final class DateParseUtil {
    private DateParseUtil() {
    }

    public static DateTime parseDateTime(String text, DateTimeFormatter... formatters) {
        // Formatters are tried in the given order and the first successful parse wins; if all
        // fail, or none are given, the method throws.
        for (DateTimeFormatter formatter : formatters) {
            try {
                return formatter.parseDateTime(text);
            } catch (IllegalArgumentException ignored) {
                // ignore, it's expected
            }
        }
        throw new IllegalArgumentException("Unable to parse dateTime: " + text);
    }

    public static Date convertFromSqlDate(java.sql.Date date) {
        return new Date(date.getTime());
    }
}
