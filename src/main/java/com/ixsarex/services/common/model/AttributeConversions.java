/*
 * Collects reusable single-argument converters that turn raw values, mostly strings, into typed
 * attribute values; each is a public static nested class with an implicit no-argument constructor,
 * so Class.newInstance can create it. The numeric and date parsers pass null through as null and
 * report unparseable text as IllegalArgumentException carrying the input and the original cause.
 */
package com.ixsarex.services.common.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.Function;

public final class AttributeConversions {

    private AttributeConversions() {
    }

    /**
     * Returns its input unchanged, including null.
     */
    public static class Identity<T> implements Function<T, T> {

        @Override
        public T apply(final T input) {
            return input;
        }

    }

    /**
     * Discards its input and returns null for every value.
     */
    public static class ToNull<T> implements Function<T, T> {

        @Override
        public T apply(final T input) {
            return null;
        }

    }

    /**
     * Integer.parseInt rejects surrounding spaces and values beyond the int range, so "3000000000"
     * fails here but would pass StringToLong.
     */
    public static class StringToInt implements Function<String, Integer> {

        @Override
        public Integer apply(final String input) {
            try {
                return input != null ? Integer.parseInt(input) : null;
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Cannot parse String to Integer for " + input + ".", e);
            }
        }

    }

    public static class StringToLong implements Function<String, Long> {

        @Override
        public Long apply(final String input) {
            try {
                return input != null ? Long.parseLong(input) : null;
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Cannot parse String to Long for " + input + ".", e);
            }
        }

    }

    /**
     * Float.parseFloat ignores leading and trailing whitespace and accepts forms such as "NaN" and
     * "1e3".
     */
    public static class StringToFloat implements Function<String, Float> {

        @Override
        public Float apply(final String input) {
            try {
                return input != null ? Float.parseFloat(input) : null;
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Cannot parse String to Float for " + input + ".", e);
            }
        }

    }

    /**
     * Keeps the exact decimal text, so "0.10" stays at scale 2 instead of going through binary
     * floating point.
     */
    public static class StringToBigDecimal implements Function<String, BigDecimal> {

        @Override
        public BigDecimal apply(final String input) {
            try {
                return input != null ? new BigDecimal(input) : null;
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Cannot parse String to BigDecimal for " + input + ".", e);
            }
        }

    }

    public static class StringToDouble implements Function<String, Double> {

        @Override
        public Double apply(final String input) {
            try {
                return input != null ? Double.parseDouble(input) : null;
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Cannot parse String to Double for " + input + ".", e);
            }
        }

    }

    /**
     * No null check is needed: Boolean.parseBoolean returns true only for "true" in any letter
     * case, so null, empty or any other text gives false rather than null.
     */
    public static class StringToBoolean implements Function<String, Boolean> {

        @Override
        public Boolean apply(final String input) {
            return Boolean.parseBoolean(input);
        }

    }

    /**
     * Parses with DateTimeFormatter.ISO_INSTANT; the broad catch also covers DateTimeException
     * from Instant.from and the out-of-range IllegalArgumentException from Date.from.
     */
    public static class StringISODatetimeToDate implements Function<String, Date> {

        @Override
        public Date apply(String input) {
            try {
                return input != null ? Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(input))) : null;
            } catch (final Exception e) {
                throw new IllegalArgumentException("Cannot parse String to Date for " + input + ".", e);
            }
        }

    }

    /**
     * Parses as StringISODatetimeToDate does; the java.sql.Date is built from epoch milliseconds,
     * so the time of day stays inside the value.
     */
    public static class StringISODatetimeToSqlDate implements Function<String, java.sql.Date> {

        @Override
        public java.sql.Date apply(String input) {
            try {
                return input != null ? new java.sql.Date(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(input)).toEpochMilli()) : null;
            } catch (final Exception e) {
                throw new IllegalArgumentException("Cannot parse String to java.sql.Date for " + input + ".", e);
            }
        }

    }

}
