/*
 * Holds the running statistics and current type guess for one source key and exposes the result as
 * an Attribute. AttributeGuesser updates it in place through the package-private increment and
 * updateSize methods. serviceData encodes the source key and source type name, and fromAttribute
 * decodes that string to rebuild a certain guess from a stored Attribute.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.data.type.BitSize;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.EntityReference;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class GuessedAttribute implements Attribute {

  private final String name;
  private final String sourceAttributeName;

  private int count = 0;
  /**
   * notNullCount reaching 1 is how AttributeGuesser detects the first non-null value.
   */
  private int notNullCount = 0;
  private SourceType sourceType = GenericSourceType.OBJECT;
  /**
   * When true, AttributeGuesser stops re-parsing string values for this attribute.
   */
  private boolean guessedDataTypeCertain = false;
  private BaseDataType guessedDataType = BaseDataType.UNSUPPORTED;
  /**
   * Minimum text size that updateSize only ever raises. Strings of 20 characters still report 128,
   * while a 300-character one makes it 300.
   */
  private int size = 128;

  GuessedAttribute(String name, String sourceAttributeName) {
    this.name = name;
    this.sourceAttributeName = sourceAttributeName;
  }

  /**
   * Splits serviceData on ':' into the source key and an optional GenericSourceType name. Validate
   * rejects a missing or blank key, and valueOf throws for an unknown name. Counts stay zero and
   * the type is marked certain.
   */
  public static GuessedAttribute fromAttribute(final Attribute attribute) {
    final String[] metadata = StringUtils.split(attribute.serviceData(), ":");
    Validate.notEmpty(metadata);
    Validate.notBlank(metadata[0]);

    return new GuessedAttribute(attribute.name(), metadata[0])
        .setSourceType(metadata.length > 1 ? GenericSourceType.valueOf(metadata[1]) : GenericSourceType.OBJECT)
        .setGuessedDataTypeCertain(true)
        .setGuessedDataType(attribute.type().getBaseType())
        .setSize(attribute.type().getTextSize());
  }

  /**
   * Only string-sourced values affect size; other sources keep the current value.
   */
  GuessedAttribute updateSize(Object value) {
    if (sourceType == GenericSourceType.STRING) {
      size = Math.max(value.toString().length(), size);
    }
    return this;
  }

  GuessedAttribute incCount() {
    count++;
    return this;
  }

  GuessedAttribute incNotNullCount() {
    notNullCount++;
    return this;
  }

  public String getName() {
    return name;
  }

  public String getSourceAttributeName() {
    return sourceAttributeName;
  }

  public int getCount() {
    return count;
  }

  public GuessedAttribute setCount(int count) {
    this.count = count;
    return this;
  }

  public int getNotNullCount() {
    return notNullCount;
  }

  public GuessedAttribute setNotNullCount(int notNullCount) {
    this.notNullCount = notNullCount;
    return this;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public GuessedAttribute setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
    return this;
  }

  public boolean isGuessedDataTypeCertain() {
    return guessedDataTypeCertain;
  }

  public GuessedAttribute setGuessedDataTypeCertain(boolean guessedDataTypeCertain) {
    this.guessedDataTypeCertain = guessedDataTypeCertain;
    return this;
  }

  /**
   * @return Nullable guessed data type.
   */
  public BaseDataType getGuessedDataType() {
    return guessedDataType;
  }

  public GuessedAttribute setGuessedDataType(@Nullable BaseDataType guessedDataType) {
    this.guessedDataType = guessedDataType;
    return this;
  }

  public int getSize() {
    return size;
  }

  public GuessedAttribute setSize(int size) {
    this.size = size;
    return this;
  }

  @Override
  public String serviceData() {
    // Format read back by fromAttribute, for example "Price:STRING".
    return sourceAttributeName + ":" + sourceType.name();
  }

  @Override
  public boolean isMandatory() {
    return isPrimaryKey();
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public TypeMetadata type() {
    // The guessed type and size are the only per-attribute inputs; the other parameters are the
    // same for every attribute.
    return TypeMetadata.fromBaseParameters(guessedDataType, BitSize.x32, size, 15, 2);
  }

  @Override
  public boolean isPrimaryKey() {
    // Compares the normalized name, not the source key; isMandatory and isIndexed follow this
    // result.
    return "id".equalsIgnoreCase(name);
  }

  @Override
  public boolean isIndexed() {
    return isPrimaryKey();
  }

  @Override
  public EntityReference references() {
    return null;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("sourceAttributeName", sourceAttributeName)
        .add("count", count)
        .add("notNullCount", notNullCount)
        .add("sourceType", sourceType)
        .add("baseTypeCertain", guessedDataTypeCertain)
        .add("baseType", guessedDataType)
        .add("size", size)
        .toString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (other == null || !(other instanceof GuessedAttribute)) {
      return false;
    }

    GuessedAttribute that = (GuessedAttribute) other;

    // Counts, source type and certainty are ignored, so two guesses built from different data can
    // be equal.
    return size == that.size &&
        Objects.equals(name, that.name) &&
        Objects.equals(sourceAttributeName, that.sourceAttributeName) &&
        guessedDataType == that.guessedDataType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, sourceAttributeName, guessedDataType, size);
  }
}
