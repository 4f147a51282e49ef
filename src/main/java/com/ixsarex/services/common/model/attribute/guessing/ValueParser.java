/*
 * Converts a raw value into the Java object for a base data type. parse looks up one conversion
 * function per BaseDataType, returns null for a null value, and passes values of unmapped types,
 * such as UNSUPPORTED, through unchanged. Each conversion accepts either an already-typed object
 * or its text. On failure it logs and returns null, or throws IllegalArgumentException when built
 * with throwingExceptions.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixsarex.services.common.utils.DateParseUtil;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds source type of the value to be parsed.
 * Can parse the value of given source type to the value of target, generic data type.
 * For example, the value "1" of source type {@link GenericSourceType#LONG} to generic type {@link Long#valueOf(String)} .}
 */
public final class ValueParser {

  private static final Logger logger = LoggerFactory.getLogger(ValueParser.class);

  private final Map<BaseDataType, Function<Object, Object>> parsers;

  public ValueParser() {
    this(false);
  }

  /**
   * @param throwingExceptions If true throws exceptions on errors, otherwise null. Default is {@code false}
   */
  public ValueParser(final boolean throwingExceptions) {
    this.throwingExceptions = throwingExceptions;

    // The method references capture this, so each parser reads throwingExceptions from the
    // instance. FLOAT yields a Double, and DATE, TIME and DATETIME share one date parser.
    this.parsers = ImmutableMap.<BaseDataType, Function<Object, Object>>builder()
        .put(BaseDataType.BOOLEAN, this::parseBoolean)
        .put(BaseDataType.INTEGER, this::parseInteger)
        .put(BaseDataType.LONG, this::parseLong)
        .put(BaseDataType.FLOAT, this::parseDouble)
        .put(BaseDataType.DATE, this::parseDate)
        .put(BaseDataType.TIME, this::parseDate)
        .put(BaseDataType.DATETIME, this::parseDate)
        .put(BaseDataType.STRING, this::parseString)
        .build();
  }

  @Nullable
  public Object parse(GuessedAttribute attribute, @Nullable Object value) {
    return parse(attribute.getGuessedDataType(), value);
  }

  @Nullable
  public Object parse(BaseDataType dataType, @Nullable Object value) {
    return value == null
        ? null
        : parsers.getOrDefault(dataType, Function.identity()).apply(value);
  }

  private String parseString(final Object value) {
    return value.toString();
  }

  @Nullable
  private Boolean parseBoolean(final Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    // Accepts "true"/"1" and "false"/"0" in any case. Numbers such as Integer 1 are not Strings
    // and fail.
    if (value instanceof String) {
      final String string = (String) value;
      if (string.equalsIgnoreCase("true")
          || string.equalsIgnoreCase("1")) {
        return Boolean.TRUE;
      } else if (string.equalsIgnoreCase("false")
          || string.equalsIgnoreCase("0")) {
        return Boolean.FALSE;
      }
    }

    if (throwingExceptions) {
      throw new IllegalArgumentException(String.format("Value %s is not a boolean.", value));
    }

    logger.debug("Value {} is not a boolean.", value);
    return null;
  }

  private final static Set<String> DATE_TIME_FORMATS = ImmutableSet.of(
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "MMMM dd, yyyy",
      "MM/dd/yyyy",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd");

  private final boolean throwingExceptions;

  @Nullable
  private Integer parseInteger(final Object value) {
    try {
      // Goes through toString, so an Integer or Long within range converts, but Double 5.0 gives
      // "5.0" and fails.
      return Integer.parseInt(value.toString());
    } catch (final NumberFormatException e) {
      if (throwingExceptions) {
        throw new IllegalArgumentException(String.format("Value %s is not an integer.", value));
      }
    }

    // Reached only after a swallowed NumberFormatException, since success returns inside the try.
    logger.debug("Value {} is not an integer.", value);
    return null;
  }

  @Nullable
  private Long parseLong(final Object value) {
    try {
      return Long.parseLong(value.toString());
    } catch (final NumberFormatException e) {
      if (throwingExceptions) {
        throw new IllegalArgumentException(String.format("Value %s is not a long.", value));
      }
    }

    logger.debug("Value {} is not a long.", value);
    return null;
  }

  @Nullable
  private Double parseDouble(final Object value) {
    try {
      // Strips ',', '$', '%' and parentheses before parsing. "(1,234.50)" becomes 1234.5 and,
      // because it contains '(', is negated to -1234.5; "45%" gives 45.0.
      final double number = Double.parseDouble(value.toString()
          .replace(",", "")
          .replace("$", "")
          .replace("%", "")
          .replace("(", "")
          .replace(")", ""));
      return value.toString().contains("(") ? -number : number;
    } catch (final NumberFormatException e) {
      if (throwingExceptions) {
        throw new IllegalArgumentException(String.format("Value %s is not a double.", value));
      }
    }

    logger.debug("Value {} is not a double.", value);
    return null;
  }

  @Nullable
  private Date parseDate(final Object value) {
    if (value instanceof java.sql.Date) {
      // java.sql.Date is checked before Date because it is a subclass and would otherwise be
      // returned as is.
      return DateParseUtil.convertFromSqlDate((java.sql.Date) value);
    }

    if (value instanceof Date) {
      return (Date) value;
    }

    if (value instanceof Long) {
      // A Long is taken as milliseconds since the epoch; other numbers fail.
      return new Date((Long) value);
    }

    if (value instanceof String) {
      // ImmutableSet keeps the listed order, and the first successful format wins. Because parse
      // can stop early, moving "yyyy-MM-dd" ahead of the timestamp formats would let it match only
      // the date part of a full timestamp and drop the time.
      for (final String dateTimeFormat : DATE_TIME_FORMATS) {
        try {
          final SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
          // Patterns ending in a literal 'Z' are read as UTC; the others use the default time
          // zone.
          if (dateTimeFormat.endsWith("'Z'")) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          }
          return dateFormat.parse(value.toString());
        } catch (final ParseException e) {
          // Ignoring errors because we iterate through "all" formats.
        }
      }
    }

    if (throwingExceptions) {
      throw new IllegalArgumentException(String.format("Value %s is not a date.", value));
    }

    logger.debug("Value {} is not a date.", value);
    return null;
  }
}
