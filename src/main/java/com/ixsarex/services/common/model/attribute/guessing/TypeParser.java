/*
 * Classifies values for attribute guessing. getSourceTypeOf picks a source type from the value's
 * Java class, and guessBaseDataTypeOf also tests string content against one predicate per source
 * type. Both walk the registered types in ascending priority order, so the first match wins, and
 * STRING, whose default predicate accepts anything, catches the rest. Constructors can add or
 * replace predicates and add date patterns.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeParser {

  private static final Logger logger = LoggerFactory.getLogger(TypeParser.class);

  /**
   * Keys define which source types take part in both lookups. OBJECT has no entry by default, so
   * is(OBJECT, ...) throws.
   */
  private Map<SourceType, Predicate<String>> typeParsers = new HashMap<>();

  private static final Ordering<SourceType> BY_PRIORITY_ORDERING = new Ordering<SourceType>() {
    @Override
    public int compare(SourceType left, SourceType right) {
      return Ints.compare(left.getPriority(), right.getPriority());
    }
  };

  /**
   * Signed digits with optional comma groups and an optional fraction, for example "-1,234.50" or
   * "12".
   */
  private static final String DECIMAL_VALUE_PATTERN = "[+,-]?\\d+(,\\d+)*(\\.\\d*)?";

  /**
   * Patterns for isDate, tried in HashSet order, which is unspecified.
   */
  private Set<String> dateFormats = Sets.newHashSet(
      "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd",
      "MMM dd, yyyy",
      "MMMMMMMMM dd, yyyy",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "dd/MM/yyyy",
      "MM/dd/yyyy"
  );

  public TypeParser() {
    typeParsers.put(GenericSourceType.BOOLEAN, value -> value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
    typeParsers.put(GenericSourceType.INTEGER, value -> isParsable(value, Integer::valueOf));
    typeParsers.put(GenericSourceType.LONG, value -> isParsable(value, Long::valueOf));
    typeParsers.put(GenericSourceType.DOUBLE, value -> isParsable(value, Double::valueOf));
    typeParsers.put(GenericSourceType.DOUBLE_WITH_COMMA_SEP, this::isDoubleWithCommaSeparator);
    typeParsers.put(GenericSourceType.FLOAT, value -> isParsable(value, Float::valueOf));
    typeParsers.put(GenericSourceType.PERCENTAGE, value -> value.matches(DECIMAL_VALUE_PATTERN + "%"));
    typeParsers.put(GenericSourceType.DATE, this::isDate);
    typeParsers.put(GenericSourceType.STRING, value -> true);
  }

  public TypeParser(Map<SourceType, Predicate<String>> customTypeParsers) {
    this();
    // putAll runs after the defaults, so a custom predicate replaces the built-in one for the same
    // type.
    typeParsers.putAll(customTypeParsers);
  }

  public TypeParser(Set<String> customDateFormats) {
    this();
    dateFormats.addAll(customDateFormats);
  }

  public TypeParser(Map<SourceType, Predicate<String>> customTypeParsers, Set<String> customDateFormats) {
    this(customTypeParsers);
    dateFormats.addAll(customDateFormats);
  }

  public boolean is(SourceType type, String value) {
    final Predicate<String> testValuePredicate = typeParsers.get(type);

    if (testValuePredicate == null) {
      throw new IllegalStateException("No predicate for source type " + type.name());
    }

    return testValuePredicate.test(value);
  }

  public SourceType getSourceTypeOf(Object value) {
    // Matches on class only. A Double yields DOUBLE, the lowest Double-backed priority, and null
    // or an unmatched class yields OBJECT.
    for (SourceType type : BY_PRIORITY_ORDERING.sortedCopy(typeParsers.keySet())) {
      if (type.getSourceTypeClass().isInstance(value)) {
        return type;
      }
    }

    return GenericSourceType.OBJECT;
  }

  public BaseDataType guessBaseDataTypeOf(Object value) {
    final SourceType sourceType = getSourceTypeOf(value);
    if (sourceType != GenericSourceType.STRING) {
      return sourceType.getBaseDataType();
    }

    // else it is string:
    for (SourceType type : BY_PRIORITY_ORDERING.sortedCopy(typeParsers.keySet())) {
      if (is(type, (String) value)) {
        return type.getBaseDataType();
      }
    }

    // If no parser accepts the value, fall back to the STRING base type
    return GenericSourceType.STRING.getBaseDataType();
  }

  private boolean isParsable(String value, Function<String, Object> parser) {
    try {
      parser.apply(value);
      return true;
    } catch (Throwable e) {
      logger.trace("Unable to parse value " + value, e);
      return false;
    }
  }

  private boolean isDate(String value) {
    final int valueLength = value.length();

    for (String dateFormat : dateFormats) {
      // DateFormat.parse may succeed on a leading part and ignore the rest. This check is what
      // keeps text longer than a pattern from matching it.
      if (valueLength > dateFormat.length()) {
        continue;
      }

      try {
        new SimpleDateFormat(dateFormat).parse(value);
        return true;
      } catch (ParseException e) {
        logger.trace("Unable to parse date from value " + value, e);
      }
    }

    return false;
  }

  private boolean isDoubleWithCommaSeparator(String value) {
    // In guessBaseDataTypeOf this runs only after DOUBLE rejected the string, so it sees values
    // like "1,5". The pattern filters first, then parsing uses ',' as the decimal separator.
    if (!value.matches(DECIMAL_VALUE_PATTERN)) {
      return false;
    }

    final DecimalFormat decimalFormat = new DecimalFormat();
    final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator(',');
    decimalFormat.setDecimalFormatSymbols(symbols);

    try {
      decimalFormat.parse(value);
      return true;
    } catch (ParseException e) {
      logger.trace("Unable to parse double with comma separator from value " + value, e);
      return false;
    }
  }

}
