/*
 * Reads typed values out of a parameter map keyed by id and accepts several raw forms for each
 * target type. Each public getter pairs a parse function with one of two wrappers. getOptional
 * yields empty for an absent, null or null-parsed entry, while getOrThrow raises ServiceException
 * for those cases. The parsers map empty (or, for strings, blank) text to null and convert
 * compatible boxed types; they throw ServiceException for unparseable text or unsupported classes.
 * The map is kept by reference, so later changes to it are seen by each lookup.
 */
package com.ixsarex.services.common;

import com.ixsarex.services.common.utils.DateParseUtil;
import com.ixsarex.services.spi.ServiceException;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.format.ISODateTimeFormat;

public class ParameterHandler {

  /**
   * Template filled with the offending value first, then the enum class's simple name.
   */
  private static final String INVALID_ENUM_MSG = "Invalid enum value: %s for %s";
  private final Map<String, Object> parameterMap;

  public ParameterHandler(Map<String, Object> parameterMap) {
    Objects.requireNonNull(parameterMap);
    this.parameterMap = parameterMap;
  }

  public boolean isPresent(String paramId) {
    // A key mapped to null counts as absent, exactly like a missing key.
    return parameterMap.get(paramId) != null;
  }

  @Nullable
  public Object getValue(String paramId) {
    // Returns the raw, unparsed value, or null when the key is missing or mapped to null.
    return parameterMap.get(paramId);
  }

  public String getStringOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseString);
  }

  public Optional<String> getString(String paramId) {
    return getOptional(paramId, this::parseString);
  }

  public Date getDateOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseDate);
  }

  public Optional<Date> getDate(String paramId) {
    return getOptional(paramId, this::parseDate);
  }

  public Integer getIntegerOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseInteger);
  }

  public Optional<Integer> getInteger(String paramId) {
    return getOptional(paramId, this::parseInteger);
  }

  public Long getLongOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseLong);
  }

  public Optional<Long> getLong(String paramId) {
    return getOptional(paramId, this::parseLong);
  }

  public Double getDoubleOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseDouble);
  }

  public Optional<Double> getDouble(String paramId) {
    return getOptional(paramId, this::parseDouble);
  }

  public BigDecimal getBigDecimalOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseBigDecimal);
  }

  public Optional<BigDecimal> getBigDecimal(String paramId) {
    return getOptional(paramId, this::parseBigDecimal);
  }

  public Float getFloatOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseFloat);
  }

  public Optional<Float> getFloat(String paramId) {
    return getOptional(paramId, this::parseFloat);
  }

  public Boolean getBooleanOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseBoolean);
  }

  public Optional<Boolean> getBoolean(String paramId) {
    return getOptional(paramId, this::parseBoolean);
  }

  /**
   * Binary values must already be byte arrays; no decoding from text is attempted.
   */
  public byte[] getBinaryOrThrow(String paramId) {
    return getOrThrow(paramId, this::parseBytes);
  }

  public Optional<byte[]> getBinary(String paramId) {
    return getOptional(paramId, this::parseBytes);
  }

  public EntityAttributesParameter getEntityAttributesParameterOrThrow(String paramId) {
    return getOrThrow(paramId, this::createEntityAttributesParameter);
  }

  public Optional<EntityAttributesParameter> getEntityAttributesParameter(String paramId) {
    return getOptional(paramId, this::createEntityAttributesParameter);
  }

  public <E extends Enum<E>> Optional<E> getEnum(Class<E> enumClass, String paramId) {
    // The enum can be given as an instance, a constant name or an ordinal; see parseEnum.
    return getOptional(paramId, o -> parseEnum(enumClass, o));
  }

  public <E extends Enum<E>> E getEnumOrThrow(Class<E> enumClass, String paramId) {
    return getOrThrow(paramId, o -> parseEnum(enumClass, o));
  }

  private <T> Optional<T> getOptional(String paramId, Function<Object, T> parser) {
    if (!isPresent(paramId)) {
      return Optional.empty();
    }

    // Parser exceptions propagate to the caller; only a null parse result becomes empty, e.g. a
    // blank string for getString.
    return Optional.ofNullable(parser.apply(parameterMap.get(paramId)));
  }

  private <T> T getOrThrow(String paramId, Function<Object, T> parser) {
    if (!isPresent(paramId)) {
      // Missing keys and null entries produce the same not-found message.
      throw new ServiceException(String.format("Parameter '%s' not found.", paramId));
    }

    T parsedValue = parser.apply(parameterMap.get(paramId));
    // Only the string, date and numeric parsers can return null, and only for empty or blank text,
    // e.g. "" for getIntegerOrThrow, which is reported as an invalid value rather than a missing
    // one.
    if (parsedValue == null) {
      throw new ServiceException(
          String.format("Parameter '%s' has invalid value %s.", paramId, parameterMap.get(paramId)));
    }

    return parsedValue;
  }

  @Nullable
  private String parseString(Object value) {
    if (value instanceof String) {
      // Whitespace-only text counts as blank here, unlike the numeric parsers, which treat only
      // the empty string as missing; e.g. "  " becomes null here but fails Integer.valueOf in
      // parseInteger.
      return StringUtils.isBlank((String) value) ? null : (String) value;
    }

    // value is never null here because both wrappers check isPresent first, so getClass() cannot
    // throw.
    throw new ServiceException("Invalid string value: " + value.getClass().getName());
  }

  @Nullable
  private Date parseDate(Object value) {
    if (value instanceof String) {
      String str = (String) value;
      if (str.isEmpty()) {
        return null;
      }
      try {
        // The text is handed to DateParseUtil with an ISO date-time format without milliseconds
        // and an ISO date-only format.
        return DateParseUtil.parseDateTime(
                str, ISODateTimeFormat.dateTimeNoMillis(), ISODateTimeFormat.date())
            .toDate();
      } catch (IllegalArgumentException e) {
        // Parse failures surface as IllegalArgumentException and are rewrapped, keeping the cause.
        throw new ServiceException("Invalid date value: " + str, e);
      }
    }
    // java.sql.Date extends java.util.Date, so this check must come before the generic Date branch
    // or SQL dates would be returned without conversion.
    if (value instanceof java.sql.Date) {
      return DateParseUtil.convertFromSqlDate((java.sql.Date) value);
    }
    if (value instanceof Date) { // tested for SQL date above
      return (Date) value;
    }
    throw new ServiceException("Invalid date value: " + value.getClass().getName());
  }

  @Nullable
  private Integer parseInteger(Object value) {
    if (value instanceof Integer) {
      return (Integer) value;
    }
    if (value instanceof String) {
      String strValue = (String) value;
      if (strValue.isEmpty()) {
        return null;
      }
      try {
        // Integer.valueOf rejects fractions such as "1.5" and out-of-range text such as
        // "3000000000" with NumberFormatException.
        return Integer.valueOf(strValue);
      } catch (NumberFormatException numberException) {
        throw new ServiceException("Invalid integer value: " + strValue, numberException);
      }
    }

    // Other numeric types, e.g. Long or Double, are rejected rather than narrowed.
    throw new ServiceException("Invalid integer value: " + value.getClass().getName());
  }

  @Nullable
  private Long parseLong(Object value) {
    if (value instanceof Long) {
      return (Long) value;
    }
    // An Integer widens to Long without loss; no other numeric type is accepted.
    if (value instanceof Integer) {
      return ((Integer) value).longValue();
    }
    if (value instanceof String) {
      String strValue = (String) value;
      if (strValue.isEmpty()) {
        return null;
      }
      try {
        return Long.valueOf(strValue);
      } catch (NumberFormatException numberException) {
        throw new ServiceException("Invalid long value: " + strValue, numberException);
      }
    }

    throw new ServiceException("Invalid long value: " + value.getClass().getName());
  }

  @Nullable
  private Double parseDouble(Object value) {
    if (value instanceof Double) {
      return (Double) value;
    }
    // BigDecimal is converted to the nearest double, so digits beyond double precision are lost.
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    }
    if (value instanceof String) {
      String strValue = (String) value;
      if (strValue.isEmpty()) {
        return null;
      }
      try {
        // Double.valueOf also accepts forms such as "1e3" and "NaN".
        return Double.valueOf(strValue);
      } catch (NumberFormatException numberException) {
        throw new ServiceException("Invalid double value: " + strValue, numberException);
      }
    }

    throw new ServiceException("Invalid double value: " + value.getClass().getName());
  }

  @Nullable
  private BigDecimal parseBigDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof String) {
      String strValue = (String) value;
      if (strValue.isEmpty()) {
        return null;
      }
      try {
        // Malformed text makes NumberUtils.createBigDecimal throw NumberFormatException, which is
        // wrapped below.
        return NumberUtils.createBigDecimal(strValue);
      } catch (NumberFormatException numberException) {
        throw new ServiceException("Invalid BigDecimal value: " + strValue, numberException);
      }
    }

    throw new ServiceException("Invalid BigDecimal value: " + value.getClass().getName());
  }

  @Nullable
  private Float parseFloat(Object value) {
    if (value instanceof Float) {
      return (Float) value;
    }
    // Double and BigDecimal are narrowed to float, so precision can drop and values beyond float
    // range become infinity, e.g. 1e300.
    if (value instanceof Double) {
      return ((Double) value).floatValue();
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).floatValue();
    }
    if (value instanceof String) {
      String strValue = (String) value;
      if (strValue.isEmpty()) {
        return null;
      }
      try {
        return Float.valueOf(strValue);
      } catch (NumberFormatException numberException) {
        throw new ServiceException("Invalid float value: " + strValue, numberException);
      }
    }

    throw new ServiceException("Invalid float value: " + value.getClass().getName());
  }

  /**
   * Never returns null, so the Optional form is empty only for an absent entry.
   */
  private Boolean parseBoolean(Object value) {
    if (value instanceof Integer) {
      // Zero maps to false and any other integer to true, e.g. 2 gives true.
      return ((Integer) value) != 0;
    }
    if (value instanceof String) {
      String boolStr = (String) value;
      // Only true/false or 1/0 are accepted, case-insensitively; anything else, including the
      // empty string, throws below.
      if (boolStr.equalsIgnoreCase("true") || boolStr.equalsIgnoreCase("1")) {
        return true;
      } else if (boolStr.equalsIgnoreCase("false") || boolStr.equalsIgnoreCase("0")) {
        return false;
      }
      throw new ServiceException("Invalid boolean value: " + value);
    }
    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    throw new ServiceException("Invalid boolean value: " + value.getClass().getName());
  }

  private byte[] parseBytes(Object value) {
    if (value instanceof byte[]) {
      // The same array instance is returned, not a copy.
      return (byte[]) value;
    }

    throw new ServiceException("Invalid binary value: " + value.getClass().getName());
  }

  private EntityAttributesParameter createEntityAttributesParameter(Object value) {
    // A map is read in the flat form with the entity name under the reserved key.
    if (value instanceof Map<?, ?>) {
      return EntityAttributesParameter.fromExecutionContextParameter((Map<String, Object>) value);
    }

    // Any other value, e.g. a String or a number, becomes the entity name with no attributes.
    return new EntityAttributesParameter(String.valueOf(value), Collections.emptyMap());
  }

  private <E extends Enum<E>> E parseEnum(Class<E> enumClass, Object value) {
    // An instance of the requested enum is returned as is.
    if (enumClass.isInstance(value)) {
      return (E) value;
    } else if (value instanceof String) {
      try {
        // Enum.valueOf matches the constant name exactly, including case.
        return Enum.valueOf(enumClass, (String) value);
      } catch (IllegalArgumentException e) {
        throw new ServiceException(
            String.format(INVALID_ENUM_MSG, value, enumClass.getSimpleName()));
      }
    } else if (value instanceof Integer) {
      // An Integer is taken as an ordinal, e.g. 1 picks the second declared constant; a negative
      // or out-of-range ordinal throws.
      return EnumSet.allOf(enumClass).stream()
          .filter(testEnum -> testEnum.ordinal() == (Integer) value)
          .findAny()
          .orElseThrow(
              () ->
                  new ServiceException(
                      String.format(INVALID_ENUM_MSG, value, enumClass.getSimpleName())));
    }

    // Other types, such as a Long ordinal, are rejected.
    throw new ServiceException(String.format(INVALID_ENUM_MSG, value, enumClass.getSimpleName()));
  }
}
