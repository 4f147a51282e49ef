/*
 * Enumerates the Java value classes the guesser recognizes. Each is tied to the base data type it
 * yields and to a priority; TypeParser tries lower priorities first, both when matching a value's
 * class and when testing string content.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.Date;

/**
 * Type of value before it is "uploaded" to the PDP.
 */
public enum GenericSourceType implements SourceType {
  BOOLEAN(Boolean.class, BaseDataType.BOOLEAN, 0),
  INTEGER(Integer.class, BaseDataType.INTEGER, 30),
  LONG(Long.class, BaseDataType.LONG, 40),
  DATE(Date.class, BaseDataType.DATETIME, 50),

  /**
   * The three Double-backed constants differ only in the string predicate TypeParser pairs with
   * them. With the default parsers, a Double instance resolves to DOUBLE, the lowest of them.
   */
  DOUBLE(Double.class, BaseDataType.FLOAT, 60),
  DOUBLE_WITH_COMMA_SEP(Double.class, BaseDataType.FLOAT, 70),
  FLOAT(Float.class, BaseDataType.FLOAT, 80),

  PERCENTAGE(Double.class, BaseDataType.FLOAT, 90),

  STRING(String.class, BaseDataType.STRING, 500),
  OBJECT(Object.class, BaseDataType.UNSUPPORTED, 1000);

  private final Class<?> sourceTypeClass;
  private final BaseDataType baseDataType;
  private final int priority;

  GenericSourceType(Class<?> sourceTypeClass, BaseDataType baseDataType, int priority) {
    this.sourceTypeClass = sourceTypeClass;
    this.baseDataType = baseDataType;
    this.priority = priority;
  }

  @Override
  public Class<?> getSourceTypeClass() {
    return sourceTypeClass;
  }

  @Override
  public BaseDataType getBaseDataType() {
    return baseDataType;
  }

  @Override
  public int getPriority() {
    return priority;
  }
}
