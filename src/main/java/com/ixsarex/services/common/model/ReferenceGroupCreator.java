/*
 * Assigns a reference group name to each referencing attribute of the given entities. Each entity
 * is copied with ServiceEntityDto.copyOf, and the copies are processed in one sequential pass
 * sorted by name. Each group name is built from the attribute and entity names and checked against
 * the names this instance has already assigned. Because that set fills during the pass, the sort
 * decides which entity gets the plain name and which a numbered one; a new instance per create
 * call keeps runs independent.
 */
package com.ixsarex.services.common.model;

import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.dto.ServiceEntityAttributeDto;
import com.ixsarex.services.spi.model.dto.ServiceEntityDto;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class ReferenceGroupCreator {

    private List<ServiceEntityDto> entities;
    private Set<String> usedReferenceGroups = new HashSet<>();

    private static final int ATTRIBUTE_LENGTH_MAX = 19;
    private static final int ENTITY_NAME_LENGTH_MAX = 5;
    private static final int REFERENCE_GROUP_LENGTH_MAX = 25;

    static List<Entity> create(Collection<Entity> entities) {
        return new ReferenceGroupCreator(entities).create();
    }

    private ReferenceGroupCreator(Collection<Entity> entities) {
        this.entities = entities.stream().map(ServiceEntityDto::copyOf).collect(Collectors.toList());
    }

    private List<Entity> create() {
        return entities
                .stream()
                .sorted(Comparator.comparing(Entity::name))
                .sequential()
                .map(this::setEntityReferenceGroups)
                .map(entity -> (Entity) entity)
                .collect(Collectors.toList());
    }

    private ServiceEntityDto setEntityReferenceGroups(ServiceEntityDto entityDto) {
        entityDto.getAttributes()
                .stream()
                .filter(attribute -> attribute.getReference() != null)
                .forEach(referenceAttribute -> setReferenceGroup(entityDto, referenceAttribute));
        return entityDto;
    }

    private void setReferenceGroup(Entity entity, ServiceEntityAttributeDto referenceAttribute) {
        String uniqueNormalizedGroupName = createUniqueNormalizedReferenceGroup(entity, referenceAttribute);
        usedReferenceGroups.add(uniqueNormalizedGroupName);
        referenceAttribute.getReference().setReferenceGroup(uniqueNormalizedGroupName);
    }

    private String createUniqueNormalizedReferenceGroup(Entity entity, ServiceEntityAttributeDto referenceAttribute) {

        String attributeName = referenceAttribute.name();
        if (referenceAttribute.name().length() > ATTRIBUTE_LENGTH_MAX) {
            attributeName = attributeName.substring(0, ATTRIBUTE_LENGTH_MAX);
        }

        String entityName = entity.name();
        String candidate = attributeName + "_" + entityName;
        // Example: attribute "customerAddress" with entity "OrderLines" makes 26 characters, over
        // 25, so the entity part is cut to five characters, giving "customerAddress_Order". At
        // most 19 + 1 + 5 = 25 characters.
        if (candidate.length() > REFERENCE_GROUP_LENGTH_MAX) {
            candidate = attributeName + "_" + entityName.substring(0, ENTITY_NAME_LENGTH_MAX);
        }

        if (!usedReferenceGroups.contains(candidate)) {
            return candidate;
        }

        final int maximumGroupNumber = 100;
        // The last two characters are dropped and replaced by a number from 2 to 99:
        // "customerAddress_Order" becomes "customerAddress_Ord2", so the result is never longer
        // than the first candidate.
        final String referenceGroupTemplate = StringUtils.substring(candidate, 0, -2);
        for (int i = 2; i < maximumGroupNumber; i++) {
            candidate = referenceGroupTemplate + i;
            if (!usedReferenceGroups.contains(candidate)) {
                return candidate;
            }
        }

        throw new ServiceException(
                String.format("Could not create unique reference group for attribute %s of entity %s.", referenceAttribute.name(),
                        entity.name()));
    }
}
