/*
 * An in-memory lookup table of id-to-name pairs, together with the two-attribute entity (key
 * first, then value) that stores it. Pairs are added one at a time or parsed from delimited text,
 * and subclasses supply how a key is parsed. createEntityData turns the current map into one row
 * per pair, keyed by those attribute names. The map is a plain HashMap, so row order follows
 * hashing, not insertion.
 */
package com.ixsarex.services.common.model.staticlist;

import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicAttribute;
import com.ixsarex.services.spi.model.impl.BasicEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class StaticListEntity<K> {
    public static final String ATTRIBUTE_ID = "id";
    public static final String ATTRIBUTE_NAME = "name";

    private final String entityName;
    private final Map<K, String> idToValueMap = new HashMap<>();
    private final Entity entity;

    /**
     * StaticListEntity with id key type matching keyAttribute
     *
     * @param entityName The name of the entity
     * @param keyAttribute The key
     * @param valueAttribute The value
     */
    public StaticListEntity(String entityName, Attribute keyAttribute, Attribute valueAttribute) {
        this.entityName = entityName;
        List<Attribute> attributeList = Arrays.asList(keyAttribute, valueAttribute);
        this.entity = new BasicEntity(entityName, "Value list " + entityName, attributeList);
    }

    public StaticListEntity(String entityName, Attribute keyAttribute) {
        // The default value column is a text attribute named name with length 64.
        this(entityName, keyAttribute, BasicAttribute.attribute(ATTRIBUTE_NAME, TypeMetadata.text(64)));
    }

    public Entity getEntityDefinition() {
        return entity;
    }

    public StaticListEntity<K> addValue(K id, String value) {
        // Adding an id that already exists replaces its name instead of adding a second row.
        idToValueMap.put(id, value);
        return this;
    }

    @Nullable
    public String getNameFromId(K id) {
        return idToValueMap.get(id);
    }

    @Nullable
    public K getIdFromName(String name) {
        // Scans every pair in turn; if several ids share a name, the one returned depends on map
        // iteration order.
        return idToValueMap.entrySet().stream().filter(entry -> entry.getValue().equals(name)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public String getEntityName() {
        return entityName;
    }

    public StaticListEntity<K> addValuesFromText(String lineSeparator, String valueSeparator, String text) {
        // Both separators are regular expressions, because String.split takes them that way.
        // Example with line separator \n and value separator =: 1=Yes\n2=No gives 1->Yes and
        // 2->No, while a line such as 3 or 3=a=b does not split into exactly two parts and is
        // skipped.
        String[] lines = text.split(lineSeparator);
        for (String line : lines) {
            String[] split = line.split(valueSeparator);
            if (split.length == 2) {
                try {
                    // Any exception from parseKeyFromText drops only that line; the value is
                    // trimmed here, and trimming the key is left to the subclass.
                    idToValueMap.put(parseKeyFromText(split[0]), split[1].trim());
                } catch (Exception e) {
                    // Unsupported line format, pass it by
                }
            }
        }

        return this;
    }

    abstract public K parseKeyFromText(String text);

    public Collection<EntityData> createEntityData() {
        Collection<EntityData> entityData = new ArrayList<>(idToValueMap.size());

        idToValueMap.forEach((key, value) -> {
            Map<String, Object> valueMap = new HashMap<>(2);
            // Column names come from the entity's attribute order: position 0 holds the key and
            // position 1 the value.
            valueMap.put(this.entity.attributes().get(0).name(), key);
            valueMap.put(this.entity.attributes().get(1).name(), value);
            entityData.add(new BasicEntityData(this.entity.name(), valueMap));
        });

        return entityData;
    }
}
