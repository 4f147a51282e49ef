/*
 * Describes an entity whose attributes are numbered name/value slot pairs, so a variable set of
 * key-value parameters can be entered in fixed fields. The constructor builds 2 × parameterCount
 * attributes, alternating a text name slot of length 20 and an unlimited text value slot, labelled
 * by the static name and value helpers. toMap reads the same labels to fold the filled slots back
 * into a map.
 */
package com.ixsarex.services.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ParameterMapEntity implements Entity {

  private static final String NAME_PARAM = "Param Name";
  private static final String VALUE_PARAM = "Param Value";

  private final String name;
  private final String description;
  private final int parameterCount;
  private List<Attribute> attributes;

  public ParameterMapEntity(String name, @Nullable String description, int parameterCount) {
    Preconditions.checkNotNull(name);
    // At least one slot pair is required; zero or a negative count throws
    // IllegalArgumentException.
    Preconditions.checkArgument(parameterCount > 0);

    this.name = name;
    this.description = description;
    this.parameterCount = parameterCount;
    buildAttributeList();
  }

  private void buildAttributeList() {
    // Capacity matches the two attributes added per slot.
    attributes = new ArrayList<>(2 * parameterCount);

    for (int i = 0; i < parameterCount; i++) {
      Attribute label =
          new BasicAttribute.Builder(name(i + 1), TypeMetadata.text(20)).build();
      attributes.add(label);

      Attribute value =
          new BasicAttribute.Builder(value(i + 1), TypeMetadata.unlimitedText()).build();
      attributes.add(value);
    }
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  @Nullable
  public String description() {
    return description;
  }

  @Override
  public List<Attribute> attributes() {
    return attributes;
  }

  public static String name(int index) {
    // Slots are numbered from 1, e.g. index 2 gives "2. Param Name".
    return index + ". " + NAME_PARAM;
  }

  public static String value(int index) {
    return index + ". " + VALUE_PARAM;
  }

  public Map<String, Object> toMap(Map<String, Object> values) {
    Map<String, Object> map = Maps.newHashMap();
    for (int i = 0; i < parameterCount; i++) {
      // A slot whose name is missing or blank is skipped; a non-String name throws
      // ClassCastException.
      String name = (String) values.get(name(i + 1));
      if (StringUtils.isNotBlank(name)) {
        Object value = values.get(value(i + 1));
        // If two slots carry the same name, the later slot's value wins; a missing value is stored
        // as null.
        map.put(name, value);
      }
    }
    return map;
  }
}
