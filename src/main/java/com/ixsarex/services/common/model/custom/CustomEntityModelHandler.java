/*
 * Keeps an entity model for each bean class that can be widened with custom attributes, and moves
 * those attributes between entity data and the bean's Customizable property map. The constructor
 * caches the base entity for each bean class. buildFrom or registerCustomAttributes then replace
 * that entity and store a two-way name map for the class. Both conversion directions check that
 * map: entries whose names it knows bypass the base conversion and go into, or come out of, the
 * custom property map under the name from the other side of the map.
 */
package com.ixsarex.services.common.model.custom;

import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsarex.services.common.model.ConversionContext;
import com.ixsarex.services.common.model.EntityBean;
import com.ixsarex.services.common.model.EntityBean.NamingStyle;
import com.ixsarex.services.common.model.EntityMetadata;
import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.model.EntityUtils;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicAttribute;
import com.ixsarex.services.spi.model.impl.BasicEntity;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomEntityModelHandler extends EntityModelHandler {

  private static final Logger logger = LoggerFactory.getLogger(CustomEntityModelHandler.class);

  /**
   * Builds a HashMap from entries; a later entry with the same key overwrites an earlier one.
   */
  private static final Collector<Entry<String, Object>, ?, Map<String, Object>> ENTRIES_TO_MAP = Collector
      .of(
          HashMap::new,
          (map, entry) -> map.put(entry.getKey(), entry.getValue()),
          (left, right) -> ImmutableMap.<String, Object>builder().putAll(left).putAll(right).build(),
          Collector.Characteristics.IDENTITY_FINISH);

  /**
   * Drops null entries, which transformingKeys yields for unmapped keys, and entries with null
   * values, so neither reaches the maps built later.
   */
  private static final Predicate<? super Entry<String, Object>> ALLOW_COMPLETE_ENTRIES_ONLY = //
      entry -> entry != null && entry.getValue() != null;

  // entity - bean mapping

  private final Map<Class<?>, Entity> entityByBeanClass = new HashMap<>();
  /**
   * Filled only in the constructor, so it knows base entity names; if two classes share an entity
   * name, the later class in the argument list wins.
   */
  private final Map<String, Class<?>> beanClassByEntityName = new HashMap<>();

  // entity attribute name - normalized entity attribute name mapping

  private final Map<Class<?>, BiMap<String, String>> nameMappingByBeanClass = new HashMap<>();

  /**
   * Builds base metadata in the superclass, then caches each class's base entity and indexes it by
   * entity name; super.getEntity is called because this class's getEntity reads the cache that is
   * still being filled.
   */
  public CustomEntityModelHandler(Class<?>... beanClasses) {
    super(beanClasses);
    for (Class<?> beanClass : beanClasses) {
      Entity entity = super.getEntity(beanClass);
      entityByBeanClass.put(beanClass, entity);
      beanClassByEntityName.put(entity.name(), beanClass);
    }
  }

  /**
   * Creates a handler for the given classes and overlays each configuration entity whose name
   * matches one of them; entities with unknown names are skipped.
   */
  public static CustomEntityModelHandler buildFrom(
      Class[] entityClasses, Set<? extends Entity> entities) {
    CustomEntityModelHandler customEntityModelHandler = new CustomEntityModelHandler(entityClasses);
    entities.forEach(customEntityModelHandler::registerCustomAttributesFromConfigurationEntity);
    return customEntityModelHandler;
  }

  private void registerCustomAttributesFromConfigurationEntity(Entity configurationEntity) {
    getEntityClass(configurationEntity.name())
        .ifPresent(
            beanClass -> {
              // Keys the map by each attribute's service data and values it by attribute name,
              // keeping only attributes with non-blank service data; a repeated service data makes
              // toMap throw IllegalStateException, and a repeated name makes HashBiMap throw
              // IllegalArgumentException.
              BiMap<String, String> customAttributesNameMapping =
                  HashBiMap.create(
                      configurationEntity.attributes().stream()
                          .filter(attribute -> StringUtils.isNotBlank(attribute.serviceData()))
                          .collect(Collectors.toMap(Attribute::serviceData, Attribute::name)));
              // With no such attributes the class keeps its base entity and gets no mapping, so
              // its beans are converted without custom properties.
              if (!customAttributesNameMapping.isEmpty()) {
                nameMappingByBeanClass.put(beanClass, customAttributesNameMapping);
                entityByBeanClass.put(beanClass, configurationEntity);
              }
            });
  }

  public void registerCustomAttributes(
      final Class<?> beanClass, List<? extends Attribute> customAttributes) {

    // Conversion casts beans of any class with a name mapping to Customizable, so this check runs
    // before anything is stored.
    Validate.isTrue(
        Customizable.class.isAssignableFrom(beanClass),
        "%s must implement %s to be able to manipulate with the custom properties.",
        beanClass.getSimpleName(),
        Customizable.class.getSimpleName());

    // An empty list leaves any earlier registration for the class untouched.
    if (customAttributes.isEmpty()) {
      return;
    }

    // Keeps the first attribute for each name, rejects blank service data, then sorts by name; for
    // names [b, a, b] the result is [a, b] with the first b.
    List<? extends Attribute> filteredCustomAttributes =
        customAttributes.stream()
            .filter(distinctByKey(Attribute::name))
            .map(
                attribute -> {
                  if (StringUtils.isBlank(attribute.serviceData())) {
                    throw new IllegalArgumentException(
                        "All custom attributes must have service data set. Check "
                            + attribute.name());
                  }
                  return attribute;
                })
            .sorted(Comparator.comparing(Attribute::name))
            .collect(Collectors.toList());

    // This is the overridden getEntity, so after an earlier registration it returns that custom
    // entity, and its attributes are carried over.
    Entity baseEntity = getEntity(beanClass);
    EntityBean entityBeanAnnotation = beanClass.getAnnotation(EntityBean.class);
    // New names are generated with the current attribute names passed as taken; the result is
    // keyed by each custom attribute's name and valued by its normalized name.
    BiMap<String, String> newCustomAttributesNameMapping =
        createUniqueNormalizedAttributeNames(
            filteredCustomAttributes,
            baseEntity.attributes(),
            entityBeanAnnotation.namingStyle());
    List<Attribute> newNormalizedAttributes =
        filteredCustomAttributes.stream()
            .map(
                attribute ->
                    toNormalizedAttribute(
                        attribute, newCustomAttributesNameMapping.get(attribute.name())))
            .collect(Collectors.toList());

    // Base attributes come first, then the new ones in sorted order.
    ImmutableList<Attribute> attributes =
        ImmutableList.<Attribute>builder()
            .addAll(baseEntity.attributes())
            .addAll(newNormalizedAttributes)
            .build();

    // Copies every base entity property except the attribute list.
    BasicEntity customEntity =
        new BasicEntity.Builder(baseEntity.name(), baseEntity.description())
            .setDisplayName(baseEntity.displayName())
            .setAttributes(attributes)
            .setFilterSettings(baseEntity.filterSettings())
            .setServiceData(baseEntity.serviceData())
            .setLoadingType(baseEntity.loadingType())
            .build();

    // Replaces any earlier mapping for the class, so only the latest custom attributes are
    // recognized during conversion.
    nameMappingByBeanClass.put(beanClass, newCustomAttributesNameMapping);
    entityByBeanClass.put(beanClass, customEntity);
  }

  /**
   * Stateful filter: the captured map remembers every key seen, so each stream needs a fresh
   * predicate and the stream must be sequential.
   */
  private static <T, K> Predicate<T> distinctByKey(Function<? super T, K> keyExtractor) {
    Map<K, Boolean> seen = new HashMap<>();
    return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
  }

  /**
   * Copies the attribute under the new name; the primary key and indexed flags are set through
   * builder calls rather than setters.
   */
  private BasicAttribute toNormalizedAttribute(
      Attribute attribute, String normalizedAttributeName) {
    BasicAttribute.Builder builder =
        new BasicAttribute.Builder(normalizedAttributeName, attribute.type())
            .setDisplayName(attribute.displayName())
            .setMandatory(attribute.isMandatory())
            .setPreselected(attribute.isPreselected())
            .setEntityReference(attribute.references())
            .setServiceData(attribute.serviceData());
    if (attribute.isPrimaryKey()) {
      builder.primaryKey();
    }
    if (attribute.isIndexed()) {
      builder.indexed();
    }
    return builder.build();
  }

  private BiMap<String, String> createUniqueNormalizedAttributeNames(
      Collection<? extends Attribute> newAttributes,
      Collection<? extends Attribute> existingAttributes,
      NamingStyle namingStyle) {
    Collection<String> newAttributeNames = Collections2.transform(newAttributes, Attribute::name);
    Collection<String> usedNames = Collections2.transform(existingAttributes, Attribute::name);
    return EntityUtils.generateUniqueNormalizedNames(
        newAttributeNames, usedNames, namingStyle, 4);
  }

  /**
   * Looks up the key side of the class's map for a value-side name, for example the service data
   * for a configured attribute name; empty when the class has no map or the name is unknown.
   */
  private Optional<String> getUniqueNormalizedAttributeName(
      Class<?> beanClass, String attributeName) {
    return Optional.ofNullable(nameMappingByBeanClass.get(beanClass))
        .map(lookup -> lookup.inverse().get(attributeName));
  }

  private Function<String, Optional<String>> toUniqueNormalizedAttributeName(Class<?> beanClass) {
    return attributeName -> getUniqueNormalizedAttributeName(beanClass, attributeName);
  }

  /**
   * Opposite direction: maps a key-side name to its value-side name.
   */
  private Optional<String> getOriginalAttributeName(Class<?> beanClass, String propertyName) {
    return Optional.ofNullable(nameMappingByBeanClass.get(beanClass))
        .map(lookup -> lookup.get(propertyName));
  }

  private Function<String, Optional<String>> toOriginalAttributeName(Class<?> beanClass) {
    return propertyName -> getOriginalAttributeName(beanClass, propertyName);
  }

  /**
   * Returns null for a class that was not passed to the constructor.
   */
  @Override
  public Entity getEntity(Class<?> entityClass) {
    return entityByBeanClass.get(entityClass);
  }

  public Optional<Class<?>> getEntityClass(String entityName) {
    return Optional.ofNullable(beanClassByEntityName.get(entityName));
  }

  @Override
  public List<Entity> getAllEntities() {
    // Returns an immutable snapshot sorted by entity name, showing the custom entity wherever one
    // was registered.
    return ImmutableList.copyOf(
        entityByBeanClass.values().stream()
            .sorted(Comparator.comparing(Entity::name))
            .collect(Collectors.toList()));
  }

  @Override
  public <E, S> E convertToEntity(
      Class<E> entityClass, S source, ConversionContext conversionContext) {
    // This path goes straight to the superclass, so custom properties are never filled.
    logger.warn("Conversion does not support custom properties which may lead to data loss.");
    return super.convertToEntity(entityClass, source, conversionContext);
  }

  @Override
  public <E> E convertToEntity(Class<E> entityClass, EntityData entityData) {
    // An entry is custom when its key appears as a value-side name in the class's map.
    Predicate<Entry<String, Object>> isCustomAttribute =
        entry -> getUniqueNormalizedAttributeName(entityClass, entry.getKey()).isPresent();
    // partitioningBy always yields both the true and false lists, possibly empty, so the get calls
    // below never return null.
    Map<Boolean, List<Entry<String, Object>>> attributes =
        entityData.values().entrySet().stream()
            .filter(ALLOW_COMPLETE_ENTRIES_ONLY)
            .collect(Collectors.partitioningBy(isCustomAttribute));
    EntityData basicEntityData =
        new BasicEntityData(
            entityData.name(),
            attributes.get(false).stream()
                .collect(ENTRIES_TO_MAP));
    // Converts only the non-custom entries, then hands the custom ones to the bean, renamed to the
    // key side of the map.
    E bean = super.convertToEntity(entityClass, basicEntityData);
    if (nameMappingByBeanClass.get(entityClass) != null) {
      ((Customizable) bean)
          .setCustomProperties(
              attributes.get(true).stream()
                  .map(transformingKeys(toUniqueNormalizedAttributeName(entityClass)))
                  .filter(ALLOW_COMPLETE_ENTRIES_ONLY)
                  .collect(ENTRIES_TO_MAP));
    }
    return bean;
  }

  @Override
  public <E> List<EntityData> convertToEntityData(Class<E> entityClass, List<E> beans) {
    // Null or empty input yields an empty list without loading metadata.
    if (CollectionUtils.isEmpty(beans)) {
      return Collections.emptyList();
    }

    EntityMetadata<E> entityMetadata = super.getEntityMetadata(entityClass);

    // Each bean becomes one data record named after the metadata's entity.
    return beans.stream()
        .map(bean -> entityToMap(bean, entityMetadata))
        .map(entityDataMap -> new BasicEntityData(entityMetadata.getEntity().name(), entityDataMap))
        .collect(Collectors.toList());
  }

  @Override
  protected Map<String, Object> entityToMap(Object bean, EntityMetadata entityMetadata) {
    // Starts from the base property values, then adds custom properties renamed to the value side
    // of the map; when names clash, the custom value wins, and unmapped or null-valued custom
    // properties are dropped.
    Map<String, Object> entityData = super.entityToMap(bean, entityMetadata);
    boolean hasCustomProperties = nameMappingByBeanClass.get(entityMetadata.getBeanType()) != null;
    if (hasCustomProperties) {
      Map<String, Object> customProperties = ((Customizable) bean).getCustomProperties();
      // A null or empty custom map adds nothing.
      if (!MapUtils.isEmpty(customProperties)) {
        Map<String, Object> customEntityData = //
            customProperties.entrySet().stream()
                .map(transformingKeys(toOriginalAttributeName(entityMetadata.getBeanType())))
                .filter(ALLOW_COMPLETE_ENTRIES_ONLY)
                .collect(ENTRIES_TO_MAP);
        entityData.putAll(customEntityData);
      }
    }
    return entityData;
  }

  /**
   * Returns null instead of an entry when the mapper finds no key, so callers filter right after
   * mapping.
   */
  private static Function<Entry<String, Object>, Entry<String, Object>> transformingKeys(
      Function<String, Optional<String>> keyMapper) {
    return entry ->
        keyMapper
            .apply(entry.getKey())
            .map(key -> new AbstractMap.SimpleEntry<>(key, entry.getValue()))
            .orElse(null);
  }
}
