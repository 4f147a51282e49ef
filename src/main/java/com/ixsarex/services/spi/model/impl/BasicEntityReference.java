/*
 * Holds a reference to an attribute of another entity as an immutable set of target entity, target
 * attribute and optional group. Equality is not overridden, so two references with the same values
 * compare unequal.
 */
package com.ixsarex.services.spi.model.impl;

import com.ixsarex.services.spi.model.EntityReference;

import javax.annotation.Nullable;

public class BasicEntityReference implements EntityReference {
    private final String entityName;
    private final String attributeName;
    private final String referenceGroup;

    /**
     * Leaves the reference group null.
     */
    public BasicEntityReference(String entityName, String attributeName) {
        this(entityName, attributeName, null);
    }

    public BasicEntityReference(String entityName, String attributeName, @Nullable String referenceGroup) {
        this.entityName = entityName;
        this.attributeName = attributeName;
        this.referenceGroup = referenceGroup;
    }

    @Override
    public String targetEntityName() {
        return entityName;
    }

    @Override
    public String targetEntityAttribute() {
        return attributeName;
    }

    @Override
    @Nullable
    public String referenceGroup() {
        return referenceGroup;
    }
}
