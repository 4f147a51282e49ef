/*
 * Builds an immutable model of entity bean classes carrying the EntityBean annotation, turning
 * each class into an Entity descriptor whose attributes come from its non-static, non-final
 * fields, and keeps the results in a map keyed by bean class. Every later call reads that map,
 * which is filled once in the constructor and never changes. Beans are turned into EntityData maps
 * keyed by attribute name and then wrapped in state mutators, either handed to a MutatorHandler or
 * returned as Mono or Flux values. The reverse path creates beans from EntityData, or from other
 * sources through a pluggable converter factory.
 */
package com.ixsarex.services.common.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsarex.services.common.model.impl.EntityDataConverterFactoryImpl;
import com.ixsarex.services.common.service.GetEntitiesContextHandler;
import com.ixsarex.services.common.utils.PropertyUtils;
import com.ixsarex.services.spi.ExecutionContext;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.MutatorHandler;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.StateMutator.MutationType;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.data.impl.BasicStateMutator;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicAttribute;
import com.ixsarex.services.spi.model.impl.BasicEntity;
import com.ixsarex.services.spi.model.impl.BasicEntityFilterSettings;
import com.ixsarex.services.spi.model.impl.BasicEntityReference;
import com.ixsarex.services.spi.model.impl.BasicLoadFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.reactivestreams.Publisher;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xeustechnologies.jcl.JarClassLoader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * This is utility class which holds basic information about entity beans and converts beans
 * to data and vice versa.
 */
public class EntityModelHandler {

    private static Logger logger = LoggerFactory.getLogger(EntityModelHandler.class);

    /**
     * Natural String ordering, so it is case-sensitive; every list returned by getAllEntities and
     * getAllEntitiesWithoutAttributes is sorted with it.
     */
    private static final Comparator<Entity> byEntityName = Comparator.comparing(Entity::name);

    /**
     * One shared instance used for BigDecimal, Double and Float fields, in boxed and primitive
     * form, when they lack a DataType annotation.
     */
    private static final TypeMetadata DECIMAL_DEFAULT = TypeMetadata.decimal(10,2);

    /**
     * Type given to String fields that lack a DataType annotation.
     */
    private static final TypeMetadata STRING_DEFAULT = TypeMetadata.text(256);

    /**
     * Fallback table used by getAttributeType only when a field has no DataType annotation. Lookup
     * is by exact declared class, so primitive and boxed forms are both listed because
     * Field.getType returns int.class for an int field. A field declared as Short or Number is not
     * found and makes model loading fail.
     */
    private static Map<Class<?>, TypeMetadata> DEFAULT_TYPES = ImmutableMap.<Class<?>, TypeMetadata>builder()
            .put(String.class, STRING_DEFAULT)

            .put(Date.class, TypeMetadata.dateTime())
            .put(LocalDateTime.class, TypeMetadata.dateTime())
            .put(LocalDate.class, TypeMetadata.date())
            .put(ZonedDateTime.class, TypeMetadata.dateTime())

            .put(Boolean.class, TypeMetadata.bool())
            .put(boolean.class, TypeMetadata.bool())
            .put(Integer.class, TypeMetadata.integer())
            .put(int.class, TypeMetadata.integer())
            .put(Long.class, TypeMetadata.longInteger())
            .put(long.class, TypeMetadata.longInteger())
            .put(BigDecimal.class, DECIMAL_DEFAULT)
            .put(Double.class, DECIMAL_DEFAULT)
            .put(double.class, DECIMAL_DEFAULT)
            .put(Float.class, DECIMAL_DEFAULT)
            .put(float.class, DECIMAL_DEFAULT)
            .put(byte[].class, TypeMetadata.binary())
            .build();

    /**
     * Entity model
     */
    private final Map<Class<?>, EntityMetadata<?>> entities;

    /**
     * Used only by the generic convertToEntity overload to pick a converter for a source object;
     * the constructors without a factory argument create EntityDataConverterFactoryImpl.
     */
    private final EntityDataConverterFactory entityDataConverterFactory;

    /**
     * Creates new instance with provided entity beans classes.
     *
     * @param entityClasses entity beans classes
     */
    public EntityModelHandler(Class<?>... entityClasses) {
        // loadEntities drops classes without EntityBean without any error, so an unannotated class
        // only fails later, with a ServiceException from getEntityMetadata(Class). The copy keeps
        // the model fixed after construction.
        this.entities = ImmutableMap.copyOf(loadEntities(entityClasses));
        this.entityDataConverterFactory = new EntityDataConverterFactoryImpl();
    }

    /**
     * Create new instance with provided collection of entity beans classes.
     *
     * @param entityClasses collection of entity beans classes
     */
    public EntityModelHandler(Collection<Class<?>> entityClasses) {
        // Same as the varargs constructor once the collection is turned into an array.
        this.entities = ImmutableMap.copyOf(loadEntities(entityClasses.toArray(new Class<?>[]{})));
        this.entityDataConverterFactory = new EntityDataConverterFactoryImpl();
    }

    /**
     * Creates new instance by finding all classes decorated by {@link EntityBean} inside
     * provided package name.
     *
     * @param entityBasePackage package name where resources with {@link EntityBean} annotation will be searched
     */
    public EntityModelHandler(String entityBasePackage) {
        // A null class loader sends extractClasses down the Reflections branch.
        this(extractClasses(entityBasePackage, null).toArray(new Class<?>[]{}));
    }

    /**
     * Creates new instance by finding all classes decorated by {@link EntityBean} inside
     * provided package name and from inside of provided classloader.
     *
     * @param source object related with scanning classloader
     * @param entityBasePackage package name where resources with {@link EntityBean} annotation will be searched
     */
    public EntityModelHandler(Object source, String entityBasePackage) {
        // Only the class loader of source is used. When it is a JarClassLoader, the resources it
        // has loaded are scanned; for any other loader the Reflections scan by package runs and
        // the loader itself is not passed on.
        this(extractClasses(entityBasePackage, source.getClass().getClassLoader()).toArray(new Class<?>[]{}));
    }

    /**
     * For a JarClassLoader, a resource such as "com/acme/model/Order.class" becomes
     * "com.acme.model.Order" and is kept when it starts with the package plus a dot. Subpackages
     * match, but "com.acme.model2" does not match base "com.acme.model". Entries that fail to load
     * become null and are removed by isEntityBean.
     */
    private static Set<Class<?>> extractClasses(String entityBasePackage, ClassLoader classLoader) {
        if (classLoader instanceof JarClassLoader) {
            JarClassLoader jcl = (JarClassLoader) classLoader;

            return jcl.getLoadedResources().keySet().stream()
                    .filter(EntityModelHandler::isClassEntry)
                    .map(EntityModelHandler::convertToClassName)
                    .filter(className -> className.startsWith(entityBasePackage + "."))
                    .map(className -> loadClass(jcl, className))
                    .filter(EntityModelHandler::isEntityBean)
                    .collect(Collectors.toSet());
        } else {
            return new Reflections(entityBasePackage).getTypesAnnotatedWith(EntityBean.class);
        }
    }

    private static boolean isClassEntry(String resourceEntryName) {
        return resourceEntryName.endsWith(".class");
    }

    private static String convertToClassName(String classEntryName) {
        // Turns slashes into dots and strips the suffix, so "a/b/C$D.class" becomes "a.b.C$D", the
        // binary name that ClassLoader.loadClass expects.
        return StringUtils.removeEnd(StringUtils.replaceChars(classEntryName, '/', '.'), ".class");
    }

    private static Class<?> loadClass(JarClassLoader jcl, String className) {
        // A failed load is logged and mapped to null, so one unreadable entry does not stop the
        // whole scan stream.
        try {
            return jcl.loadClass(className);
        } catch (ClassNotFoundException e) {
            logger.warn("Can not load class!", e);
            return null;
        }
    }

    private static boolean isEntityBean(Class<?> clazz) {
        // The null check is needed because loadClass returns null on failure.
        return Objects.nonNull(clazz) && clazz.isAnnotationPresent(EntityBean.class);
    }

    /**
     * Creates new instance with provided entity data converter factory and entity
     * beans classes.
     *
     * @param entityDataConverterFactory entity data converter factory
     * @param entityClasses entity beans classes
     */
    public EntityModelHandler(EntityDataConverterFactory entityDataConverterFactory, Class<?>... entityClasses) {
        // Builds the model the same way as the other constructors, but generic conversions use the
        // factory passed in by the caller.
        this.entities = ImmutableMap.copyOf(loadEntities(entityClasses));
        this.entityDataConverterFactory = entityDataConverterFactory;
    }

    /**
     * Creates new instance with provided entity data converter factory and package name
     * which will be searched for {@link EntityBean}
     *
     * @param entityDataConverterFactory entity data converter factory
     * @param entityBasePackage package name where resources with {@link EntityBean} annotation will be searched
     */
    public EntityModelHandler(EntityDataConverterFactory entityDataConverterFactory, String entityBasePackage) {
        // Scans with Reflections in all cases, so unlike the (Object, String) constructor it never
        // looks at JarClassLoader resources.
        this(entityDataConverterFactory, new Reflections(entityBasePackage).getTypesAnnotatedWith(EntityBean.class).toArray(new Class<?>[]{}));
    }

    /**
     * Returns metadata for entity by entity name.
     *
     * @param entityName name of the entity
     * @return entity metadata for provided entity name
     */
    public Optional<EntityMetadata<?>> getEntityMetadata(final String entityName) {
        // Linear scan that ignores case, so "ORDER" finds an entity named "order". If two entities
        // differ only in case, which one is returned depends on the map's iteration order.
        return entities.values().stream().filter(e -> e.getEntity().name().equalsIgnoreCase(entityName)).findFirst();
    }

    /**
     * Returns entity part of entity metadata for provided entity class.
     *
     * @param entityClass entity class
     * @return entity for provided entity class
     */
    public Entity getEntity(Class<?> entityClass) {
        // Returns null for an unregistered class instead of throwing. The mutator builders below
        // pass this result straight to BasicStateMutator.
        return Optional.ofNullable(entities.get(entityClass)).map(EntityMetadata::getEntity).orElse(null);
    }

    /**
     * Returns metadata about all entities.
     *
     * @return list of entity metadata for all entities
     */
    public List<EntityMetadata<?>> getAllEntitiesMetaData() {
        // A copy of the values in map order, not sorted by name.
        return ImmutableList.copyOf(entities.values());
    }

    /**
     * Returns entity metadata for provided entity bean class.
     *
     * @param entityClass entity bean class
     * @param <E> class of Pojo bean for which metadata will be returned
     * @return entity metadata for provided entity bean class
     *
     * @throws ServiceException when provided entity class is not registered in this handler
     */
    public <E> EntityMetadata<E> getEntityMetadata(Class<E> entityClass) {
        // The cast holds because loadEntities keys each metadata object by its own bean type.
        @SuppressWarnings("unchecked") EntityMetadata<E> metadata = (EntityMetadata<E>) entities.get(entityClass);

        if (metadata == null) {
            throw new ServiceException("Class " + entityClass.getSimpleName() + " is not registered in handler.");
        }

        return metadata;
    }

    /**
     * Full entities, attributes included, sorted by name.
     */
    public List<Entity> getAllEntities() {
        return entities.values().stream()
                .map(EntityMetadata::getEntity)
                .sorted(byEntityName)
                .collect(Collectors.toList());
    }

    /**
     * The request type read from the execution context decides the shape. LIST gives copies
     * without attributes, ALL gives full entities, and DETAIL and DEFINITION give full entities
     * limited to the requested names plus any entity marked mandatory.
     */
    public List<Entity> getRequestedEntities(ExecutionContext executionContext) {
        GetEntitiesContextHandler handler = new GetEntitiesContextHandler(executionContext);
        switch (handler.getRequestType()) {
            case LIST: return getAllEntitiesWithoutAttributes();
            case ALL: return getAllEntities();
            case DETAIL:
            case DEFINITION: return filterRequestedEntitiesWithAttributes(getAllEntities(), handler.getRequestedEntityNames());
        }
        // Reached for a request type that none of the cases above handle.
        throw new IllegalArgumentException("Unsupported entity request type " + handler.getRequestType());
    }

    private List<Entity> getAllEntitiesWithoutAttributes() {
        return entities.values().stream()
                .map(EntityMetadata::getEntity)
                .map(this::cloneEntityWithoutAttributes)
                .sorted(byEntityName)
                .collect(Collectors.toList());
    }

    /**
     * Copies every descriptor property except the attributes into a new Entity, so the stored
     * model entity is left as it is.
     */
    private Entity cloneEntityWithoutAttributes(Entity entity) {
        return new BasicEntity.Builder(entity.name(), entity.description())
                .setDisplayName(entity.displayName())
                .setFilterSettings(entity.filterSettings())
                .setServiceData(entity.serviceData())
                .setLoadingType(entity.loadingType())
                .build();
    }

    /**
     * Lowercases both sides, so matching ignores case, and keeps mandatory entities whether or not
     * they were requested. Example: request ["Order"] against order, item and customer (mandatory)
     * gives [customer, order] after sorting.
     */
    protected List<Entity> filterRequestedEntitiesWithAttributes(List<Entity> entities, Collection<String> requestedEntityNames) {
        Set<String> lowerCaseRequestedEntityNames = requestedEntityNames.stream()
                .map(StringUtils::lowerCase)
                .collect(Collectors.toSet());

        return entities.stream()
                .filter(entity -> entity.filterSettings().isMandatory()
                        || lowerCaseRequestedEntityNames.contains(StringUtils.lowerCase(entity.name())))
                .sorted(byEntityName)
                .collect(Collectors.toList());
    }

    /**
     * Throws ServiceException for an unregistered class before any converter is looked up. The
     * factory chooses the converter from the source object, and the conversion context may be
     * null, as the overload below passes it.
     */
    public <E, S> E convertToEntity(Class<E> entityClass, S source, ConversionContext conversionContext) {
        EntityMetadata<E> entityMetadata = getEntityMetadata(entityClass);

        EntityDataConverter<S> converter = entityDataConverterFactory.getInstance(source);

        return converter.convertToModel(entityMetadata, source, conversionContext);
    }

    /**
     * When the argument's static type is EntityData, Java picks the more specific
     * convertToEntity(Class, EntityData) overload, so this one handles other source types.
     */
    public <E, S> E convertToEntity(Class<E> entityClass, S source) {
        return convertToEntity(entityClass, source, null);
    }

    /**
     * Converts list of {@link EntityData} to list of provided class.
     *
     * @param entityClass entity bean class
     * @param entityData list of entity data
     * @param <E> entity bean class
     * @return list of converted entities
     */
    public <E> List<E> convertToEntityList(Class<E> entityClass, List<EntityData> entityData) {
        // Each element goes through the EntityData overload, so null elements become null entries
        // in the result.
        return entityData.stream()
                .map(ed -> convertToEntity(entityClass, ed))
                .collect(Collectors.toList());
    }

    /**
     * Converts {@link EntityData} to provided class.
     *
     * @param entityClass entity bean class
     * @param entityData entity data
     * @param <E> entity bean class
     * @return entity for provided entity class and data
     * @throws ServiceException when {@link InstantiationException} or {@link IllegalAccessException} occurs
     */
    public <E> E convertToEntity(Class<E> entityClass, EntityData entityData) {
        // A null input gives a null result before the class is checked, so no ServiceException is
        // raised in that case.
        if (entityData == null)
            return null;

        EntityMetadata<E> entityMetadata = getEntityMetadata(entityClass);
        try {
            // Needs an accessible no-argument constructor; failures show up as
            // InstantiationException or IllegalAccessException and are wrapped below.
            final E entityBean = entityClass.newInstance();
            // Keys in the data are attribute names, which are mapped back to field names. Keys
            // with no matching attribute are ignored, and values, nulls included, are written
            // unchanged through PropertyUtils.
            entityData.values() .forEach((name, value) -> Optional.ofNullable(entityMetadata.getAttributeByName(name))
                    .ifPresent(attributeMetadata -> PropertyUtils.setProperty(entityBean, attributeMetadata.getFieldName(), value)));
            return entityBean;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Adds one delete-all mutator for each registered entity, in name order.
     */
    public void addDeleteAllMutators(MutatorHandler mutatorHandler) {
        for (Entity entity : this.getAllEntities()) {
            mutatorHandler.add(BasicStateMutator.forDeleteAll(entity));
        }
    }

    /**
     * Converting throws ServiceException for an unregistered class. An empty bean list adds
     * nothing, so no insert mutator without rows reaches the handler. The update, delete and
     * replace variants below follow the same rule.
     */
    public <E> void addInsertMutator(Class<E> entityClass, List<E> data, MutatorHandler mutatorHandler) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            mutatorHandler.add(BasicStateMutator.forInsert(getEntity(entityClass), entityData));
    }

    public <E> void addUpdateMutator(Class<E> entityClass, List<E> data, MutatorHandler mutatorHandler) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            mutatorHandler.add(BasicStateMutator.forUpdate(getEntity(entityClass), entityData));
    }

    public <E> void addDeleteMutator(Class<E> entityClass, List<E> data, MutatorHandler mutatorHandler) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            mutatorHandler.add(BasicStateMutator.forDelete(getEntity(entityClass), entityData));
    }

    /**
     * Unlike the data-based variants, this skips getEntityMetadata, so no ServiceException is
     * raised here; whatever getEntity returns is passed on.
     */
    public <E> void addDeleteAllMutator(Class<E> entityClass, MutatorHandler mutatorHandler) {
        mutatorHandler.add(BasicStateMutator.forDeleteAll(getEntity(entityClass)));
    }

    public <E> void addReplaceMutator(Class<E> entityClass, List<E> data, MutatorHandler mutatorHandler) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            mutatorHandler.add(BasicStateMutator.forReplace(getEntity(entityClass), entityData));
    }

    /**
     * Deletes by condition, with no bean conversion, and uses getEntity's result directly.
     */
    public <E> void addDeleteMutator(Class<E> entityClass, Condition condition, MutatorHandler mutatorHandler) {
        mutatorHandler.add(BasicStateMutator.forDelete(getEntity(entityClass), condition));
    }

    /**
     * Reactive form of addDeleteAllMutators, emitting one mutator for each entity in name order.
     */
    public Flux<StateMutator> getDeleteAllMutators() {
        return Flux.fromStream(getAllEntities().stream().map(BasicStateMutator::forDeleteAll));
    }

    public <E> Mono<StateMutator> getInsertMutator(Class<E> entityClass, E data) {
        // Wraps the single bean in a list; a null bean gives a one-element list holding null.
        return getInsertMutator(entityClass, Collections.singletonList(data));
    }

    /**
     * Returns an empty Mono for empty input, so subscribers get no mutator rather than one without
     * rows. The update, delete, replace and typed getMutator methods below work the same way.
     */
    public <E> Mono<StateMutator> getInsertMutator(Class<E> entityClass, List<E> data) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            return Mono.just(BasicStateMutator.forInsert(getEntity(entityClass), entityData));
        return Mono.empty();
    }

    public <E> Mono<StateMutator> getUpdateMutator(Class<E> entityClass, E data) {
        return getUpdateMutator(entityClass, Collections.singletonList(data));
    }

    public <E> Mono<StateMutator> getUpdateMutator(Class<E> entityClass, List<E> data) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            return Mono.just(BasicStateMutator.forUpdate(getEntity(entityClass), entityData));
        return Mono.empty();
    }

    public <E> Mono<StateMutator> getDeleteMutator(Class<E> entityClass, List<E> data) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            return Mono.just(BasicStateMutator.forDelete(getEntity(entityClass), entityData));
        return Mono.empty();
    }

    public <E> Mono<StateMutator> getReplaceMutator(Class<E> entityClass, List<E> data) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            return Mono.just(BasicStateMutator.forReplace(getEntity(entityClass), entityData));
        return Mono.empty();
    }

    /**
     * Builds a delete-all mutator even though it is named like a delete. It completes empty for an
     * unregistered class instead of throwing.
     */
    public <E> Mono<StateMutator> getDeleteMutator(Class<E> entityClass) {
        Entity entity = getEntity(entityClass);
        if (entity != null)
            return Mono.just(BasicStateMutator.forDeleteAll(entity));
        return Mono.empty();
    }

    public <E> Mono<StateMutator> getMutator(MutationType mutationType, Class<E> entityClass, List<E> data) {
        List<EntityData> entityData = convertToEntityData(entityClass, data);
        if (!entityData.isEmpty())
            return Mono.just(BasicStateMutator.create(mutationType, getEntity(entityClass), entityData));
        return Mono.empty();
    }

    /**
     * The entity class comes from the runtime type of data, so a bean of an unregistered class
     * makes getEntityMetadata throw ServiceException.
     */
    public Mono<StateMutator> getMutator(MutationType mutationType, Object data) {
        if (data == null)
            return Mono.empty();

        if (data instanceof List) {
            // The raw cast sends lists to the list overload, which takes the class from the first
            // element.
            return getMutator(mutationType, (List) data);
        }
        EntityMetadata entityMetadata = getEntityMetadata(data.getClass());
        Entity entity = entityMetadata.getEntity();

        List<EntityData> entityData = ImmutableList.of(new BasicEntityData(entity.name(), entityToMap(data, entityMetadata)));
        return Mono.just(BasicStateMutator.create(mutationType, entity, entityData));
    }

    /**
     * An empty list gives an empty Mono before any class lookup.
     */
    public Mono<StateMutator> getMutator(MutationType mutationType, List dataList) {
        if (dataList.isEmpty())
            return Mono.empty();

        Object firstValue = dataList.iterator().next();
        Class<?> entityClass = firstValue.getClass();

        EntityMetadata entityMetadata = getEntityMetadata(entityClass);
        Entity entity = entityMetadata.getEntity();

        List<EntityData> entityData = new ArrayList<>();
        for (Object bean : dataList) {
            // Compares exact classes, not assignability, so [Order, Order, SpecialOrder] throws on
            // the third element even if SpecialOrder extends Order.
            if (!bean.getClass().equals(entityClass))
                throw new ServiceException("All objects in collection that is being converted to mutators must be of same class, found:"
                        + bean.getClass().getSimpleName() + ", " + entityClass.getSimpleName());
            entityData.add(new BasicEntityData(entity.name(), entityToMap(bean, entityMetadata)));
        }
        return Mono.just(BasicStateMutator.create(mutationType, entity, entityData));
    }

    public <E> Flux<StateMutator> getBufferedMutator(MutationType mutationType, Class<E> entityClass, Flux<E> data) {
        // Groups beans into batches of up to 100 and makes one mutator per batch. For example, 250
        // beans give three mutators with 100, 100 and 50 rows, the last emitted when the source
        // completes.
        return data.buffer(100)
                .map(entityData -> BasicStateMutator.create(mutationType, getEntity(entityClass), convertToEntityData(entityClass, entityData)));
    }

    public Flux<StateMutator> getBufferedMutator(MutationType mutationType, Flux<?> data) {
        return data.buffer(100)
                .flatMap(entityData -> getMutator(mutationType, entityData));
    }

    /**
     * The returned function fits Flux.transform, turning a stream of beans into batched mutators
     * for the given class.
     */
    public <E> Function<? super Flux<E>, ? extends Publisher<StateMutator>> getDataTransformer(MutationType mutationType, Class<E> entityClass) {
        return data -> getBufferedMutator(mutationType, entityClass, data);
    }

    /**
     * Class-free variant that finds each batch's entity from its beans' runtime class.
     */
    public Function<? super Flux<?>, ? extends Publisher<StateMutator>> getDataTransformer(MutationType mutationType) {
        return data -> getBufferedMutator(mutationType, data);
    }

    /**
     * Throws ServiceException for an unregistered class. Each bean becomes a BasicEntityData with
     * the entity name and an attribute-keyed value map.
     */
    public  <E> List<EntityData> convertToEntityData(Class<E> entityClass, List<E> data) {
        EntityMetadata<E> entityMetadata = getEntityMetadata(entityClass);
        Entity entity = entityMetadata.getEntity();
        return data.stream()
                .map(bean -> new BasicEntityData(entity.name(), entityToMap(bean, entityMetadata)))
                .collect(Collectors.toList());
    }

    /**
     * Converts object to map based on entity metadata. Keys in returned map are entity
     * attribute names and values are attribute values
     *
     * @param bean object to be converted
     * @param entityMetadata entity metadata based on bean object
     * @return map of properties converted to value map from bean object
     */
    protected Map<String, Object> entityToMap(Object bean,  EntityMetadata entityMetadata) {
        Map<String, Object> result = new HashMap<>();

        // Property keys are treated as field names and looked up with getAttributeByField to find
        // the matching attribute name.
        Set<Map.Entry<String, Object>> entries = PropertyUtils.getPropertyValues(bean).entrySet();
        for(Map.Entry<String, Object> entry : entries) {
            Object value = entry.getValue();
            // Null values are left out entirely, so the result has no key for a null field rather
            // than a null entry.
            if (entry.getValue() != null) {
                AttributeMetadata attributeMetadata = entityMetadata.getAttributeByField(entry.getKey());

                // Any property without attribute metadata is skipped.
                if (attributeMetadata == null)
                    continue;

                Attribute attribute =  attributeMetadata.getAttribute();
                result.put(attribute.name(), value);
            }
        }
        return result;
    }

    /**
     * Classes without EntityBean are filtered out. If the same class appears twice,
     * Collectors.toMap throws IllegalStateException on the duplicate key.
     */
    private Map<Class<?>, EntityMetadata<?>> loadEntities(Class<?>[] entityClasses) {
        return Arrays.stream(entityClasses)
                .filter(clazz -> clazz.isAnnotationPresent(EntityBean.class))
                .map(this::loadEntity)
                .collect(Collectors.toMap(EntityMetadata::getBeanType, Function.identity()));
    }

    private EntityMetadata<?> loadEntity(Class<?> modelClass) {
        // Reads filter settings, name, attributes and loading type from the class annotation to
        // build one metadata object.
        EntityBean annotation = modelClass.getAnnotation(EntityBean.class);

        BasicEntityFilterSettings filterSettings = new BasicEntityFilterSettings()
                .setFilterable(annotation.filterable())
                .setPreselected(annotation.preselected())
                .setSelectableAttributes(annotation.selectableAttributes())
                .setMandatory(annotation.mandatory());

        // Fills predefined and default load filters into filterSettings before the entity is
        // built.
        extractLoadFiltersFromAnnotation(modelClass, filterSettings);

        String name = annotation.value();
        // An empty annotation value falls back to the naming style applied to the simple class
        // name.
        if (StringUtils.isEmpty(name))
            name = annotation.namingStyle().convert(modelClass.getSimpleName());

        // The entity name is passed on so generated reference group names can include it.
        List<AttributeMetadata> attributesMetadata = loadEntityAttributes(modelClass, annotation, name);

        Entity entity = new BasicEntity.Builder(name, annotation.description())
                .setDisplayName(annotation.displayName())
                .setFilterSettings(filterSettings)
                .setLoadingType(annotation.loadingType())
                .setAttributes(attributesMetadata.stream().map(AttributeMetadata::getAttribute).collect(Collectors.toList()))
                .build();

        logger.debug("Model class {} attributeMetadata {}", modelClass.getSimpleName(), attributesMetadata);
        return new EntityMetadata<>(entity, modelClass, attributesMetadata);
    }

    private void extractLoadFiltersFromAnnotation(Class<?> modelClass, BasicEntityFilterSettings filterSettings) {
        // A list annotation takes precedence; the single-filter annotation is read only when no
        // list is present.
        EntityBeanPredefinedLoadFilterList filterListAnnotation = modelClass.getAnnotation(EntityBeanPredefinedLoadFilterList.class);
        if (filterListAnnotation != null) {
            List<EntityBeanPredefinedLoadFilter> filterList = Arrays.asList(filterListAnnotation.value());

            // Lists.transform gives a lazy view over the annotation array, so a new
            // BasicLoadFilter is created on each access.
            filterSettings.setPredefinedLoadFilters(
                    Lists.transform(filterList, annotation -> new BasicLoadFilter(annotation.title(), annotation.filter())));

            // The first filter flagged as default wins; with none flagged, the default is null.
            filterSettings.setDefaultLoadFilter(
                    filterList.stream()
                            .filter(EntityBeanPredefinedLoadFilter::isDefault)
                            .map(EntityBeanPredefinedLoadFilter::filter)
                            .findFirst()
                            .orElse(null));
        } else {
            EntityBeanPredefinedLoadFilter filterAnnotation = modelClass.getAnnotation(EntityBeanPredefinedLoadFilter.class);
            if (filterAnnotation != null) {
                filterSettings.setPredefinedLoadFilters(Collections.singletonList(
                        new BasicLoadFilter(filterAnnotation.title(), filterAnnotation.filter())
                ));

                if (filterAnnotation.isDefault())
                    filterSettings.setDefaultLoadFilter(filterAnnotation.filter());
            }
        }
    }

    private List<AttributeMetadata> loadEntityAttributes(Class<?> entityClass, EntityBean entityBean, String entityName) {
        List<AttributeMetadata> result = new ArrayList<>();

        // Walks from the class up through its superclasses and stops before Object, so inherited
        // fields are included after the subclass's own fields.
        for (Class<?> aClass = entityClass; (aClass != null) && (aClass != Object.class); aClass = aClass.getSuperclass()) {
            for (Field field : aClass.getDeclaredFields()) {
                int modifiers = field.getModifiers();

                // Only non-synthetic, non-static, non-final fields without Ignore become
                // attributes. getAttributeType throws for an unsupported type, which aborts
                // construction of the whole handler.
                if ((!field.isSynthetic())
                        && (!field.isAnnotationPresent(Ignore.class))
                        && (!Modifier.isStatic(modifiers))
                        && (!Modifier.isFinal(modifiers))) {

                    result.add(loadAttribute(field, getAttributeType(field), entityBean.namingStyle(), entityName));
                }
            }
        }

        return result;
    }

    private AttributeMetadata loadAttribute(Field field, TypeMetadata type, EntityBean.NamingStyle namingStyle, String entityName) {
        BasicAttribute attribute = newMandatoryPreselectedAttribute(field, type, namingStyle, entityName);
        return new AttributeMetadata(attribute, field);
    }

    /**
     * Uses entity attribute annotation to override default configuration.
     */
    private BasicAttribute newMandatoryPreselectedAttribute(Field field, TypeMetadata type, EntityBean.NamingStyle namingStyle, String entityName) {
        // With EntityAttribute, the name, display name, mandatory and preselected flags come from
        // the annotation, and the name falls back to the naming style. Without it, the name comes
        // from the naming style and the attribute is mandatory and preselected.
        String name;
        BasicAttribute.Builder builder;

        if (field.isAnnotationPresent(EntityAttribute.class)) {
            EntityAttribute attributeAnnotation = field.getAnnotation(EntityAttribute.class);

            name = attributeAnnotation.value();
            if (StringUtils.isEmpty(name))
                name = namingStyle.convert(field.getName());

            builder = new BasicAttribute.Builder(name, type)
                    .setDisplayName(attributeAnnotation.displayName())
                    .setMandatory(attributeAnnotation.mandatory())
                    .setPreselected(attributeAnnotation.preselected());
        } else {
            name = namingStyle.convert(field.getName());
            builder = new BasicAttribute.Builder(name, type)
                    .setMandatory(true)
                    .setPreselected(true);
        }

        // These marker annotations apply whether or not EntityAttribute is present.
        if (field.isAnnotationPresent(Indexed.class))
            builder.indexed();

        if (field.isAnnotationPresent(PrimaryKey.class))
            builder.primaryKey();

        if (field.isAnnotationPresent(SourceId.class))
            builder.sourceId();

        if (field.isAnnotationPresent(EntityReference.class)) {
            EntityReference entityReference = field.getAnnotation(EntityReference.class);

            // An empty referenceGroup is replaced by a name generated from the entity, attribute
            // and referenced entity names.
            com.ixsarex.services.spi.model.EntityReference entityReferenceBean =
                    new BasicEntityReference(entityReference.entityName(),
                            entityReference.attributeName(),
                            StringUtils.isEmpty(entityReference.referenceGroup()) ? generateReferenceGroupName(entityName, name, entityReference, namingStyle) : entityReference.referenceGroup());

            builder.setEntityReference(entityReferenceBean);
        }

        return builder.build();
    }

    private String generateReferenceGroupName(String entityName, String attributeName, EntityReference entityReference, EntityBean.NamingStyle namingStyle) {
        // Joins the three names with spaces and converts them. For entity "order", attribute
        // "customerId" and referenced "customer", the input is "order customerId customer"; the
        // result depends on the naming style.
        return namingStyle.convert(String.join(" ", entityName, attributeName, entityReference.entityName()));
    }

    private TypeMetadata getAttributeType(Field field) {
        // DataType overrides the default table even for types listed there.
        if (field.isAnnotationPresent(DataType.class)) {
            DataType dataType = field.getAnnotation(DataType.class);
            return TypeMetadata.fromBaseParameters(dataType.dataType(), dataType.bitSize(), dataType.size(), dataType.precision(), dataType.scale());
        } else if (DEFAULT_TYPES.containsKey(field.getType())) {
            return DEFAULT_TYPES.get(field.getType());
        }

        // Reached, for example, by a Short or List field without DataType.
        throw new IllegalArgumentException("Unsupported data type:" + field.getType());
    }

    public void checkReferenceIntegrity() {
        // Passes every registered entity to EntityUtils in name order; the model is fixed, so the
        // result does not change between calls.
        EntityUtils.checkReferenceIntegrity(getAllEntities());
    }

    public void detectDuplicateEntityNames() {
        // Works on the same name-sorted list of all registered entities as
        // checkReferenceIntegrity.
        EntityUtils.detectDuplicateEntityNames(getAllEntities());
    }
}
