/*
 * Infers a base data type and text size for each key found across a collection of map-shaped
 * entities. guess feeds every key/value pair into improveGuess, which refines one GuessedAttribute
 * per distinct key in place. TypeParser classifies each value by its Java class and, for strings,
 * by its content. Attributes left UNSUPPORTED are dropped.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import com.google.common.collect.ImmutableMultimap;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttributeGuesser {

  private static final Logger logger = LoggerFactory.getLogger(AttributeGuesser.class);

  private final Function<String, String> normalizedNameGenerator;
  private final TypeParser typeParser;

  public AttributeGuesser(Function<String, String> normalizedNameGenerator) {
    this.normalizedNameGenerator = normalizedNameGenerator;

    typeParser = new TypeParser();
  }

  public AttributeGuesser(Function<String, String> normalizedNameGenerator, TypeParser typeParser) {
    this.normalizedNameGenerator = normalizedNameGenerator;
    this.typeParser = typeParser;
  }

  /**
   * Widening targets per type, used when a later string parses as something else. get on a key
   * with no entries, such as BOOLEAN, returns an empty collection.
   */
  private static final ImmutableMultimap<BaseDataType, BaseDataType> UPGRADABLE =
      new ImmutableMultimap.Builder<BaseDataType, BaseDataType>()
          .putAll(
              BaseDataType.STRING,
              BaseDataType.INTEGER,
              BaseDataType.LONG,
              BaseDataType.FLOAT,
              BaseDataType.DATETIME,
              BaseDataType.DATE,
              BaseDataType.TIME)
          .putAll(
              BaseDataType.INTEGER,
              BaseDataType.LONG,
              BaseDataType.FLOAT)
          .put(
              BaseDataType.LONG,
              BaseDataType.FLOAT)
          .build();

  /**
   * Attempts to find out the TypeMetadata of attributes from given list of entities.
   *
   * @param entities Collection of entities to guess the attributes from.
   */
  public List<GuessedAttribute> guess(Collection<? extends Map<String, ?>> entities) {
    final Map<String, GuessedAttribute> attributes = new HashMap<>();
    final Function<String, GuessedAttribute> createNewGuessedAttribute =
        name -> new GuessedAttribute(normalizedNameGenerator.apply(name), name);

    entities.stream().map(Map::entrySet)
            .flatMap(Collection::stream)
            .forEach(property -> improveGuess(attributes.computeIfAbsent(property.getKey(), createNewGuessedAttribute), property.getValue()));

    // Drops attributes that saw only nulls, since they keep the default UNSUPPORTED type. Also
    // drops those whose values changed source type. List order is unspecified.
    return attributes.values().stream().filter(attribute -> attribute.getGuessedDataType() != BaseDataType.UNSUPPORTED).collect(Collectors.toList());
  }

  private void improveGuess(GuessedAttribute attribute, @Nullable Object value) {
    logger.debug("Property: {}; Value: {}", attribute.getSourceAttributeName(), value);

    // count includes nulls. An entity without the key counts toward neither counter.
    attribute.incCount();

    if (value == null) {
      return;
    }

    attribute.incNotNullCount();
    final boolean firstNonNullValue = attribute.getNotNullCount() == 1;

    if (firstNonNullValue) {
      attribute.setSourceType(typeParser.getSourceTypeOf(value));
      attribute.setGuessedDataType(typeParser.guessBaseDataTypeOf(value));
      // a text value that is no other type makes the attribute text for good; an empty one may still be upgraded
      attribute.setGuessedDataTypeCertain(attribute.getGuessedDataType() == BaseDataType.STRING && !StringUtils.isEmpty(value.toString()));
    } else {
      final SourceType sourceType = typeParser.getSourceTypeOf(value);

      // A value of another source type than the first, such as String after Integer, sets OBJECT
      // and UNSUPPORTED for good. Later values either mismatch again or, being OBJECT themselves,
      // skip refinement.
      if (attribute.getSourceType() != sourceType) {
        logger.warn("Messed up attribute class {} -> {}.", attribute.getSourceType(), sourceType);
        attribute.setSourceType(GenericSourceType.OBJECT);
        attribute.setGuessedDataType(BaseDataType.UNSUPPORTED);
        return;
      }

      // Non-string sources and attributes already marked certain keep their current guess.
      if (sourceType == GenericSourceType.STRING && !attribute.isGuessedDataTypeCertain()) {
        BaseDataType type = typeParser.guessBaseDataTypeOf(value);

        // Empty strings never change the guess.
        if ((attribute.getGuessedDataType() != type || type == BaseDataType.STRING) && !StringUtils.isEmpty(value.toString())) {
          // INTEGER then "3000000000" (LONG) widens to LONG. LONG then "42" (INTEGER) matches
          // neither branch and stays LONG. INTEGER then "true" is unrelated and becomes certain
          // STRING.
          if (UPGRADABLE.get(attribute.getGuessedDataType()).contains(type)) {
            attribute.setGuessedDataType(type);
          } else if (type == BaseDataType.STRING || !UPGRADABLE.get(type).contains(attribute.getGuessedDataType())) {
            // Guessed attribute type and new type are not "connected", thus we go to "generic string" type.
            attribute.setGuessedDataType(BaseDataType.STRING);
            attribute.setGuessedDataTypeCertain(true);
          }
        }
      }
    }

    // Also reached for empty strings and certain attributes, so size tracks the longest text seen.
    attribute.updateSize(value);
  }
}
