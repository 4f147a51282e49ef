/*
 * Describes one attribute of an entity: its name, type metadata, key and index flags, and an
 * optional reference to another entity. Unless overridden, an attribute is mandatory and
 * preselected, is not a source id, and has no display name or service data.
 */
package com.ixsarex.services.spi.model;

import com.ixsarex.services.spi.data.type.TypeMetadata;

import javax.annotation.Nullable;

public interface Attribute {

    String name();

    @Nullable
    default String displayName() {
        return null;
    }

    TypeMetadata type();

    boolean isPrimaryKey();

    boolean isIndexed();

    @Nullable
    EntityReference references();

    @Nullable
    default String serviceData() {
        return null;
    }

    default boolean isMandatory() {
        return true;
    }

    default boolean isPreselected() {
        return true;
    }

    default boolean isSourceId() {
        return false;
    }
}
