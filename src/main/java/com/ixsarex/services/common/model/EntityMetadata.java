/*
 * Holds an entity description, its bean class and per-field attribute metadata, and builds
 * case-insensitive lookup indexes over them once, at construction. Keys are lower-cased both when
 * stored and when queried, so "Amount" and "amount" find the same entry.
 */
package com.ixsarex.services.common.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class EntityMetadata<E> {

    private final Entity entity;

    private final Class<E> beanType;

    private final List<AttributeMetadata> attributesMetadata;

    /**
     * Several attributes may share one source name, hence a multimap; only attributes with a
     * converter are indexed here.
     */
    private final Multimap<String, AttributeMetadata> attributesMetadataBySource;

    private final Map<String, AttributeMetadata> attributesMetadataByField;

    private final Map<String, AttributeMetadata> attributesMetadataByName;

    public EntityMetadata(final Entity entity, final Class<E> beanType, final List<AttributeMetadata> attributesMetadata) {
        this.entity = entity;
        this.beanType = beanType;
        this.attributesMetadata = attributesMetadata;
        List<AttributeMetadata> attributesWithConversion
                = attributesMetadata.stream().filter(AttributeMetadata::isConversionDefined).collect(Collectors.toList());
        // Filtering first matters: only annotated fields have a non-null source name, and
        // Multimaps.index rejects null keys.
        this.attributesMetadataBySource = Multimaps.index(attributesWithConversion, metadata -> metadata.getSourceName().toLowerCase());
        // Maps.uniqueIndex throws IllegalArgumentException on a duplicate key, so two fields or
        // attribute names that differ only by case, like id and ID, make construction fail.
        this.attributesMetadataByField = Maps.uniqueIndex(attributesMetadata, metadata -> metadata.getFieldName().toLowerCase());
        this.attributesMetadataByName = Maps.uniqueIndex(attributesMetadata, metadata -> metadata.getAttribute().name().toLowerCase());
    }

    public Entity getEntity() {
        return entity;
    }

    public Class<E> getBeanType() {
        return beanType;
    }

    public List<AttributeMetadata> getAttributesMetadata() {
        return attributesMetadata;
    }

    /**
     * Returns an empty collection, not null, when no attribute uses that source name.
     */
    public Collection<AttributeMetadata> getAttributesBySource(String sourceAttributeName) {
        return attributesMetadataBySource.get(sourceAttributeName.toLowerCase());
    }

    public @Nullable
    AttributeMetadata getAttributeByField(String fieldName) {
        return attributesMetadataByField.get(fieldName.toLowerCase());
    }

    public @Nullable
    AttributeMetadata getAttributeByName(String attributeName) {
        return attributesMetadataByName.get(attributeName.toLowerCase());
    }

}
