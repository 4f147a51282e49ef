/*
 * Schema-checked builder for one entity record. The constructor caches the entity's attribute
 * names, set rejects any name not among them, and toEntityData takes a snapshot of the collected
 * values as a BasicEntityData named after the entity.
 */
package com.ixsarex.services.spi.data.impl;

import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityDataWrapper {
    private final Entity model;
    private final Map<String, Object> data = new HashMap<>();
    private final Set<String> validAttributeNames;

    public EntityDataWrapper(Entity model) {
        this.model = model;
        validAttributeNames = new HashSet<>();
        for (Attribute attribute : model.attributes()) {
            validAttributeNames.add(attribute.name());
        }
    }

    public EntityDataWrapper set(Attribute attribute, Object value) {
        return set(attribute.name(), value);
    }

    /**
     * An unknown name throws IllegalArgumentException naming both the entity and the attribute; a
     * known name set twice keeps the last value, and null values are stored.
     */
    public EntityDataWrapper set(String attributeName, Object value) {
        if (!validAttributeNames.contains(attributeName)) {
            throw new IllegalArgumentException(String.format("Entity '%s' does not have attribute '%s'", model.name(), attributeName));
        }
        data.put(attributeName, value);
        return this;
    }

    public Object get(Attribute attribute) {
        return data.get(attribute.name());
    }

    /**
     * Returns null both for unset attributes and for attributes set to null; the name is not
     * checked here.
     */
    public Object get(String attributeName) {
        return data.get(attributeName);
    }

    public Entity getModel() {
        return model;
    }

    public EntityData toEntityData() {
        // Copies the map, so later set calls do not change records already produced.
        return new BasicEntityData(model.name(), new HashMap<>(data));
    }


    public static List<EntityData> toDataList(EntityDataWrapper... entities) {
        List<EntityData> result = new ArrayList<>(entities.length);
        for (EntityDataWrapper entity : entities) {
            result.add(entity.toEntityData());
        }
        return result;
    }
}
