/*
 * Holds an entity name plus a map of attribute values, and converts between that pair and one flat
 * map in which the name sits under a reserved key. fromExecutionContextParameter splits such a
 * flat map apart and getExecutionContextParameter rebuilds it, so the two round-trip as long as no
 * attribute uses the reserved key. getAttributes(knownTypes) can also convert each attribute
 * through ValueParser, using data types the caller supplies.
 */
package com.ixsarex.services.common;

import com.ixsarex.services.common.model.attribute.guessing.ValueParser;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class EntityAttributesParameter {

  private static final String PARAMETER_VALUE_KEY = "_value";
  private final String entityName;
  private final Map<String, Object> attributes;

  public EntityAttributesParameter(String entityName, Map<String, Object> attributes) {
    this.entityName = entityName;
    // The caller's map is copied, so later changes to it do not reach this object; a null map
    // throws NullPointerException here.
    this.attributes = new HashMap<>(attributes);
  }

  public static EntityAttributesParameter fromExecutionContextParameter(
      Map<String, Object> parameterValue) {

    // Validate.notNull throws when the reserved key is missing or maps to null; a non-String value
    // under that key fails the cast with ClassCastException.
    String entityName = Validate.notNull((String) parameterValue.get(PARAMETER_VALUE_KEY));
    Map<String, Object> attributes = new HashMap<>(parameterValue);
    // The name is taken out of the copy so only real attributes remain, e.g. {_value=Person,
    // age=3} gives name Person and attributes {age=3}.
    attributes.remove(PARAMETER_VALUE_KEY);

    return new EntityAttributesParameter(entityName, attributes);
  }

  public String getEntityName() {
    return entityName;
  }

  public Map<String, Object> getAttributes() {
    // A fresh copy is returned on each call, so callers cannot change the stored attributes.
    return new HashMap<>(attributes);
  }

  public Map<String, Object> getAttributes(Map<String, BaseDataType> knownTypes) {
    final HashMap<String, Object> convertedAttributes = new HashMap<>();
    final ValueParser valueParser = new ValueParser();

    for (Map.Entry<String, Object> attributeEntry : attributes.entrySet()) {
      // The value is null no need to convert
      if (attributeEntry.getValue() == null) {
        convertedAttributes.put(attributeEntry.getKey(), attributeEntry.getValue());
        continue;
      }

      // An attribute with no entry in knownTypes is not rejected; its raw value is passed through
      // unchanged, just as null values are above.
      BaseDataType dataType = knownTypes.get(attributeEntry.getKey());
      final Object convertedValue =
          dataType == null
              ? attributeEntry.getValue()
              : valueParser.parse(dataType, attributeEntry.getValue());

      convertedAttributes.put(attributeEntry.getKey(), convertedValue);
    }

    return convertedAttributes;
  }

  public Map<String, Object> toMap(ParameterMapEntity parameterMapEntity) {
    return parameterMapEntity.toMap(getAttributes());
  }

  public Object getExecutionContextParameter() {
    HashMap<String, Object> parameter = new HashMap<>();
    parameter.put(PARAMETER_VALUE_KEY, entityName);
    // Attributes are added after the name, so an attribute keyed _value would replace the entity
    // name in the result.
    parameter.putAll(attributes);

    return parameter;
  }

  public String toString() {
    return new ToStringBuilder(this)
        .append("entityName", entityName)
        .append("attributes", attributes)
        .toString();
  }
}
