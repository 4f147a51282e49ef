package com.ixsarex.services.common.model.attribute.guessing;

import com.ixsarex.services.spi.data.type.BaseDataType;

/**
 * Type of value before it is "uploaded" to the PDP.
 */
public interface SourceType {

  Class<?> getSourceTypeClass();

  BaseDataType getBaseDataType();

  /**
   * Written into serviceData and read back with GenericSourceType.valueOf.
   */
  String name();

  /**
   * Lower values are tried first by TypeParser.
   */
  int getPriority();
}
