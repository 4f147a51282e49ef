/*
 * Record of an entity name and its attribute values, exposed through a read-only map view, with
 * value-based equality over both fields.
 */
package com.ixsarex.services.spi.data.impl;

import com.google.common.base.Objects;
import com.ixsarex.services.spi.data.EntityData;

import java.util.Collections;
import java.util.Map;

public class BasicEntityData implements EntityData {
    private final String entityName;
    private final Map<String, Object> values;

    public BasicEntityData(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        // Wraps the given map in a read-only view without copying it, so changes the caller later
        // makes to that map stay visible here; EntityDataWrapper passes a fresh HashMap, so
        // records it produces are not affected.
        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    public String name() {
        return entityName;
    }

    @Override
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BasicEntityData that = (BasicEntityData) o;
        // Two records are equal when their names and maps are equal, which for maps means the same
        // key-value pairs, whatever the map type.
        return Objects.equal(entityName, that.entityName) &&
                Objects.equal(values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entityName, values);
    }

    @Override
    public String toString() {
        return "BasicEntityData{" +
                "entityName='" + entityName + '\'' +
                ", values=" + values +
                '}';
    }
}
