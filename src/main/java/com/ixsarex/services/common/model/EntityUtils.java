/*
 * Validates lists of entity definitions and derives database-safe names from free-form names. Each
 * check method walks the entities and throws IllegalStateException when it finds a violation. The
 * checks cover duplicate entity names, attribute names that collide once normalized, references to
 * missing entities or attributes or with different base types, null or cross-entity reference
 * groups, and missing primary keys. normalizeNameForDb underlies the name checks and the
 * unique-name generators, which add numeric suffixes until a name is absent from a used set. The
 * bean check instantiates each bean type and requires a getter and a setter for each attribute's
 * field name.
 */
package com.ixsarex.services.common.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.FluentPropertyBeanIntrospector;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityUtils {

    /**
     * Default length limit for normalized names, used by the one-argument normalizeNameForDb, by
     * the trim warning and by the four-argument generateUniqueNormalizedName.
     */
    public static final int DB_NAME_MAX_LENGTH = 25;

    private static Logger LOGGER = LoggerFactory.getLogger(EntityUtils.class);

    private EntityUtils() {
    }

    public static void detectDuplicateEntityNames(List<? extends Entity> entities) {

        final Set<String> allItems = new HashSet<>();
        // Set.add returns false on a repeat, so only the second and later occurrences pass the
        // filter, and collecting them into a set reports each duplicate once: names a, b, a, a
        // yield {a}.
        final Set<String> duplicates = entities.stream().map(Entity::name)
                .filter(n -> !allItems.add(n))
                .collect(Collectors.toSet());

        if (!duplicates.isEmpty()) {
            throw new IllegalStateException("Some entities have duplicate name: " + duplicates.stream().collect(Collectors.joining(", ")));
        }
    }

    public static void detectDuplicateAttributeNames(List<? extends Entity> entities) {
        entities.forEach(e -> {
            // A fresh map per entity, so the same column name in two different entities is
            // allowed; the value keeps the first attribute name for the error message.
            final Map<String, String> attributeNames = new HashMap<>();
            e.attributes().forEach(attribute -> {
                final String attributeName = attribute.name();
                final String attrColumnName = EntityUtils.normalizeNameForDb(attributeName);

                // Normalizing with a limit one above DB_NAME_MAX_LENGTH shows whether the default
                // normalization cut anything: a result longer than 25 characters means the column
                // name was truncated.
                if (EntityUtils.normalizeNameForDb(attributeName, 26).length() > DB_NAME_MAX_LENGTH) {
                    LOGGER.warn("Attribute {}.{} trimmed to {} characters: {}",
                            e.name(), attributeName, DB_NAME_MAX_LENGTH, attrColumnName);
                }

                // Keys are normalized names, so "Order Id" and "order-id" both map to "order_id"
                // and clash, as do long names that become equal only after truncation.
                if (attributeNames.containsKey(attrColumnName)) {
                    throw new IllegalStateException(String.format("Duplicate column name '%s' for Entity '%s', Attributes '%s' and '%s'",
                            attrColumnName, e.name(), attribute.name(), attributeNames.get(attrColumnName)));
                } else {
                    attributeNames.put(attrColumnName, attribute.name());
                }
            });
        });
    }

    /**
     * Each referenced entity is found by exact name within the same list, and the target attribute
     * by exact name within that entity; a missing entity, a missing attribute or a different base
     * type throws. Each lookup is a linear scan.
     */
    public static void checkReferenceIntegrity(List<? extends Entity> entities) {
        entities.forEach(entity -> entity.attributes().stream()
                .filter(attr -> attr.references() != null)
                .forEach(attr -> {
                    final Entity refEntity = entities.stream()
                            .filter(e -> e.name().equals(attr.references().targetEntityName()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(
                                    String.format("Referencing entity was not found: %s on entity: %s, Attribute: %s",
                                            attr.references().targetEntityName(), entity.name(), attr.name())
                            ));
                    final Attribute refAttribute = refEntity.attributes().stream()
                            .filter(a -> a.name().equals(attr.references().targetEntityAttribute()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(
                                    String.format("Referencing attribute was not found: %s on entity: %s, Attribute: %s",
                                            attr.references().targetEntityAttribute(), entity.name(), attr.name())
                            ));
                    if (attr.type().getBaseType() != refAttribute.type().getBaseType()) {
                        throw new IllegalStateException(String
                                .format("Referencing attribute types are different: %s, %s != %s on entity: %s, Attribute: %s",
                                        attr.references().targetEntityAttribute(),
                                        attr.type().getBaseType(), refAttribute.type().getBaseType(),
                                        entity.name(), attr.name()));
                    }
                }));
    }

    public static void checkReferenceGroups(List<? extends Entity> entities) {
        // Shared across all entities: one entity may reuse a group name on several of its
        // attributes, but a second entity whose group normalizes to the same name fails.
        Map<String, Entity> groupNamesToEntities = new HashMap<>();
        entities.forEach(entity -> entity.attributes().stream()
                .filter(attr -> attr.references() != null)
                .forEach(attr -> {
                    String referenceGroup = attr.references().referenceGroup();
                    // Checked before normalization because normalizeNameForDb would reject null
                    // with an IllegalArgumentException instead of this message naming the entity
                    // and attribute.
                    if (referenceGroup == null) {
                        throw new IllegalStateException(String
                                .format("Reference group can not be null for entity %s and attribute %s",
                                        entity.name(), attr.name()));
                    }
                    String normalizedName = EntityUtils.normalizeNameForDb(referenceGroup);
                    Entity entityWithGroup = groupNamesToEntities.get(normalizedName);
                    // Entities are compared by identity, so only a different entity object owning
                    // the same normalized group is an error.
                    if (entityWithGroup != null && entityWithGroup != entity) {
                        throw new IllegalStateException(String
                                .format("Reference group name '%s' (normalized '%s') used in entity %s attribute %s "
                                        + "already exists in entity %s",
                                        referenceGroup, normalizedName, entity.name(), attr.name(), entityWithGroup.name()));
                    }
                    groupNamesToEntities.put(normalizedName, entity);
                }));
    }

    public static void checkPKPresent(List<? extends Entity> entities) {
        entities.forEach(entity -> {
            List<Attribute> pkList = entity.attributes().stream()
                    .filter(Attribute::isPrimaryKey)
                    .collect(Collectors.toList());
            // A missing primary key fails, while a compound key of more than one attribute only
            // logs a warning.
            if (pkList.isEmpty()) {
                throw new IllegalStateException(String.format("Entity '%s' has no primary key", entity.name()));
            }
            if (pkList.size() > 1) {
                LOGGER.warn("Entity '{}' has a compound primary key which might cause problems in the Builder: {}",
                        entity.name(),
                        pkList.stream().map(Attribute::name).collect(Collectors.joining(",")));
            }
        });
    }

    public static void checkEntityJavaBeanFollowsConventions(List<EntityMetadata<?>> entitiesMetadata) {
        PropertyUtilsBean utils = new PropertyUtilsBean();
        // The fluent introspector lets setters that return a value instead of void count as write
        // methods.
        utils.addBeanIntrospector(new FluentPropertyBeanIntrospector());

        for (EntityMetadata<?> meta : entitiesMetadata) {
            // A fresh instance is made for each entity because getPropertyDescriptor looks up
            // properties on a bean object, not on a class.
            final Object entityBean = createEntityBean(meta);
            for (AttributeMetadata attrMeta : meta.getAttributesMetadata()) {
                PropertyDescriptor descriptor = createPropertyDescriptor(utils, meta, entityBean, attrMeta);

                // The getter is checked first, so a property lacking both accessors reports the
                // missing getter.
                checkReadMethodPresent(meta, attrMeta, descriptor);
                checkWriteMethodPresent(meta, attrMeta, descriptor);
            }
        }
    }

    private static Object createEntityBean(EntityMetadata<?> meta) {
        try {
            // Class.newInstance needs an accessible no-argument constructor; the two reflection
            // failures are wrapped with the entity name.
            return meta.getBeanType().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(String.format("Unexpected error when instantiating entity %s",
                    meta.getEntity().name()), e);
        }
    }

    /**
     * Looks up the property by the attribute's field name; a reflection failure throws with the
     * cause attached, and a null descriptor (no such property) throws the same message without a
     * cause.
     */
    private static PropertyDescriptor createPropertyDescriptor(PropertyUtilsBean utils, EntityMetadata<?> entityMetadata,
            Object entityBean, AttributeMetadata attrMeta) {
        try {
            final PropertyDescriptor descriptor = utils.getPropertyDescriptor(entityBean, attrMeta.getFieldName());
            if (descriptor != null) {
                return descriptor;
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(
                    String.format("Unexpected error when getting property descriptor for entity %s and attribute %s",
                            entityMetadata.getEntity().name(), attrMeta.getAttribute().name()), e);
        }
        throw new IllegalStateException(
                String.format("Unexpected error when getting property descriptor for entity %s and attribute %s",
                        entityMetadata.getEntity().name(), attrMeta.getAttribute().name()));
    }

    private static void checkWriteMethodPresent(EntityMetadata<?> entityMetadata, AttributeMetadata attrMeta,
            PropertyDescriptor descriptor) {
        if (descriptor.getWriteMethod() == null) {
            throw new IllegalStateException(
                    String.format("Bean setter call failed for entity %s and attribute %s", entityMetadata.getEntity().name(),
                            attrMeta.getAttribute().name()));
        }
    }

    private static void checkReadMethodPresent(EntityMetadata<?> meta, AttributeMetadata attrMeta,
            PropertyDescriptor descriptor) {
        if (descriptor.getReadMethod() == null) {
            throw new IllegalStateException(
                    String.format("Bean getter call failed for entity %s and attribute %s", meta.getEntity().name(),
                            attrMeta.getAttribute().name()));
        }
    }

    public static String normalizeNameForDb(String in) {
        return normalizeNameForDb(in, DB_NAME_MAX_LENGTH);
    }

    /**
     * Result entities come from ServiceEntityDto.copyOf of each input, with reference groups
     * assigned on those copies.
     */
    public static List<Entity> createReferenceGroupNames(Collection<Entity> entities) {
        return ReferenceGroupCreator.create(entities);
    }

    /**
     * Example: " 9 Order-Id!! " trims to "9 Order-Id!!", symbols become spaces giving "9 Order Id
     * ", whitespace runs become "9_Order_Id_", lowercasing gives "9_order_id_", the leading digit
     * adds "t_" giving "t_9_order_id_", and stripping the trailing underscore returns
     * "t_9_order_id".
     */
    public static String normalizeNameForDb(String in, int maxLength) {

        // Null, empty and whitespace-only input all throw here.
        if (StringUtils.isBlank(in)) {
            throw new IllegalArgumentException("Input object name cannot be empty");
        }

        final String normalized = in.trim()
                .replaceAll("[^A-Za-z0-9_]", " ") /* replace each non alphanumeric character with a space */
                .replaceAll("\\s+", "_")  /* replace runs of whitespace with a single underscore */
                .replaceAll("^_+", "") /* strip leading underscores */
                .toLowerCase();
        final String str;
        // Input with no letters or digits, such as "-!", normalizes to "", gets "t_", and after
        // the trailing underscore is stripped comes back as "t".
        if (normalized.isEmpty() || Character.isDigit(normalized.trim().charAt(0))) {
            str = "t_" + normalized;
        } else {
            str = normalized;
        }

        final String shortStr;
        // The result never exceeds maxLength; stripping trailing underscores afterwards can only
        // shorten it further.
        if (str.length() > maxLength) {
            shortStr = str.substring(0, maxLength); // truncated string
        } else {
            shortStr = str;
        }

        /* truncation may leave trailing underscores; strip them */
        return shortStr.replaceAll("_+$", "");
    }

    /**
     * @param placesReservedForSuffix number of characters reserved for the numeric suffix appended on name collisions;
     *                                must be between 2 and 10.
     */
    public static String generateUniqueNormalizedName(String name, Set<String> usedNames,
            EntityBean.NamingStyle namingStyle, int maxLength, int placesReservedForSuffix) {
        // Validate throws IllegalArgumentException when the reserved places fall outside 2 to 10.
        Validate.inclusiveBetween(2, 10, placesReservedForSuffix);
        String styledName = namingStyle.convert(name);
        final String normalizedName = EntityUtils.normalizeNameForDb(styledName, maxLength);
        if (!usedNames.contains(normalizedName)) {
            return normalizedName;
        }

        // Cutting the core to maxLength minus the reserved places leaves room for "_" plus the
        // suffix digits, and re-normalizing drops any underscore left at the cut. With maxLength
        // 25 and 3 places, the core is at most 22 characters and "_99" brings it to 25.
        String normalizedNameCore = EntityUtils.normalizeNameForDb(normalizedName.substring(0,
                Math.min(normalizedName.length(), maxLength - placesReservedForSuffix)), maxLength);

        int i = 1;
        // The bound 10^(places-1) keeps the suffix digits within the reserved places minus the
        // underscore, so 3 places allows 1 to 99; capping places at 10 keeps 10^9 within int
        // range.
        while (i < BigInteger.TEN.pow(placesReservedForSuffix - 1).intValue()) {
            String candidate = normalizedNameCore + "_" + i;
            if (!usedNames.contains(candidate)) {
                return candidate;
            }
            i++;
        }

        // When every numbered suffix is taken, names of the form c1, c2, … are tried, unrelated to
        // the input name.
        i = 1;
        while (i < Integer.MAX_VALUE) {    // in the worst case
            String candidate = "c" + i;
            if (!usedNames.contains(candidate)) {
                return candidate;
            }
            i++;
        }

        throw new ServiceException("Unable to create unique name for custom property " + name +
                ". There are " + usedNames.size() + " other properties.");
    }

    /**
     * Normalizes the name to a database name of at most {@link #DB_NAME_MAX_LENGTH} characters
     * that is not among the used names.
     */
    public static String generateUniqueNormalizedName(String name, Set<String> usedNames,
            EntityBean.NamingStyle namingStyle, int placesReservedForSuffix) {
        return generateUniqueNormalizedName(name, usedNames, namingStyle, DB_NAME_MAX_LENGTH, placesReservedForSuffix);
    }

    /**
     * Names are processed in iteration order, and each generated name joins the local used set so
     * later names avoid it. With 2 places, "Order Id" then "order-id" give "order_id" and
     * "order_id_1". A repeated input name replaces its earlier map value, but the earlier
     * generated name stays reserved.
     */
    public static BiMap<String, String> generateUniqueNormalizedNames(Iterable<String> names,
            @Nullable Collection<String> usedNames,
            EntityBean.NamingStyle namingStyle, int placesReservedForSuffix) {

        final Set<String> allUsedNames = new HashSet<>();
        // Null or empty usedNames means nothing is reserved; the caller's collection is only read,
        // never modified.
        if (CollectionUtils.isNotEmpty(usedNames)) {
            allUsedNames.addAll(usedNames);
        }
        final BiMap<String, String> map = HashBiMap.create();

        /* generate unique names */
        for (String name : names) {
            final String uniqueName = generateUniqueNormalizedName(name, allUsedNames, namingStyle, placesReservedForSuffix);
            map.put(name, uniqueName);
            allUsedNames.add(uniqueName);
        }

        return map;
    }
}
