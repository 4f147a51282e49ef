package com.ixsarex.services.common.test.matchers;

import com.ixsarex.services.spi.data.EntityData;

import java.util.Arrays;
import java.util.List;

/**
 * EntityData matcher which check matching the data attribute.
 */
public class AttributesMatcher implements EntityDataMatcher {

    /**
     * Attribute name to match.
     */
    private final String attributeName;
    /**
     * One of the value to match.
     */
    private final List<Object> attributeValues;

    /**
     * Constructor with attribute name and one of attribute values.
     *
     * @param attributeName        the attribute name.
     * @param allowedAttributeValue the array of allowed attribute values, matcher is considered as true if one found.
     */
    public AttributesMatcher(String attributeName, Object... allowedAttributeValue) {
        this.attributeName = attributeName;
        // The varargs array becomes a fixed-size list, so a matcher built with no values never
        // matches.
        this.attributeValues = Arrays.asList(allowedAttributeValue);
    }

    /**
     * Checking match for the entity data. The generic method of {@link EntityDataMatcher#checkMatch(EntityData)}
     *
     * @param entityData the entity data for matching.
     * @return true is the matching is match.
     */
    @Override
    public boolean checkMatch(EntityData entityData) {
        // equals is called on each allowed value, so an attribute missing from the data (looked up
        // as null) never matches.
        return attributeValues.stream().anyMatch(attributeValue -> attributeValue.equals(entityData.values().get(attributeName)));
    }
}
