/*
 * Mutable Entity implementation that holds a copy of an entity, with its attributes kept as DTOs.
 * copyOf converts any Entity, including its attribute list and filter settings, through the other
 * DTOs' copyOf methods. copyAndSortAttributes then orders the copied attributes by shown name. The
 * instance creates its attribute list once and owns it: setAttributes refills it, addNewAttributes
 * appends copies of attributes with names not yet present, and getAttributes exposes the list
 * itself.
 */
package com.ixsarex.services.spi.model.dto;

import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.EntityFilterSettings;
import com.ixsarex.services.spi.model.EntityLoadingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServiceEntityDto implements Entity {

    /**
     * Sorts by display name when it is non-empty, otherwise by name, ignoring case. For example,
     * display names "beta" and "Alpha" plus an attribute named "gamma" with no display name sort
     * as Alpha, beta, gamma. The key is passed to String::toString, so an attribute needs a
     * non-null name whenever its display name is null or empty.
     */
    private static final Comparator<Attribute> ATTRIBUTE_NAMES_COMPARATOR =
            Comparator.comparing(attribute -> StringUtils.isEmpty(attribute.displayName()) ? attribute.name() : attribute.displayName(),
                    Comparator.comparing(String::toString, String.CASE_INSENSITIVE_ORDER));

    private String name;
    private String displayName;
    private String description;
    /**
     * Final and never replaced. getAttributes hands out this live list, so changes made through
     * it, such as the sort in copyAndSortAttributes, alter this entity.
     */
    private final List<ServiceEntityAttributeDto> attributes;
    private String serviceData;
    /**
     * filterSettings and loadingType start null. On a new instance, filterSettings() and
     * loadingType() return null instead of the Entity defaults of basic settings and PULL.
     */
    private ServiceEntityFilterSettingsDto filterSettings;
    private EntityLoadingType loadingType;

    public ServiceEntityDto() {
        attributes = new ArrayList<>();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    public ServiceEntityDto setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @Override
    public String description() {
        return description;
    }

    /**
     * Builds a new list on each call, so adding or removing items does not change the entity. The
     * elements are still the stored DTOs.
     */
    @Override
    public List<Attribute> attributes() {
        return this.attributes.stream().map(attribute -> (Attribute) attribute).collect(Collectors.toList());
    }

    @Override
    public EntityFilterSettings filterSettings() {
        return filterSettings;
    }

    @Override
    public String serviceData() {
        return serviceData;
    }

    @Override
    public EntityLoadingType loadingType() {
        return loadingType;
    }

    public ServiceEntityDto setLoadingType(EntityLoadingType loadingType) {
        this.loadingType = loadingType;
        return this;
    }

    public ServiceEntityDto setName(final String name) {
        this.name = name;
        return this;
    }

    public ServiceEntityDto setDescription(final String description) {
        this.description = description;
        return this;
    }

    /**
     * Clears first, so passing null or an empty list leaves no attributes. The given elements are
     * added as they are, not copied, and the list passed in is not kept.
     */
    public ServiceEntityDto setAttributes(final List<? extends ServiceEntityAttributeDto> attributes) {
        this.attributes.clear();

        if (CollectionUtils.isNotEmpty(attributes)) {
            this.attributes.addAll(attributes);
        }
        return this;
    }

    /**
     * Skips any attribute whose name already exists, using an exact, case-sensitive match;
     * existing attributes are never updated. Each copy joins the list before the next check, so a
     * name repeated inside newAttributes is added once. For example, with existing a and
     * newAttributes [a, b, b], only one b is appended. Stored attributes need non-null names,
     * since equals is called on them.
     */
    public ServiceEntityDto addNewAttributes(final List<? extends Attribute> newAttributes) {
        if (CollectionUtils.isNotEmpty(newAttributes)) {
            for (Attribute newAttribute : newAttributes) {
                if (this.attributes.stream().noneMatch(att -> att.name().equals(newAttribute.name()))) {
                    this.attributes.add(ServiceEntityAttributeDto.copyOf(newAttribute));
                }
            }
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public List<ServiceEntityAttributeDto> getAttributes() {
        return attributes;
    }

    public String getServiceData() {
        return serviceData;
    }

    public ServiceEntityDto setServiceData(final String serviceData) {
        this.serviceData = serviceData;
        return this;
    }

    public ServiceEntityFilterSettingsDto getFilterSettings() {
        return filterSettings;
    }

    public ServiceEntityDto setFilterSettings(final ServiceEntityFilterSettingsDto filterSettings) {
        this.filterSettings = filterSettings;
        return this;
    }

    public EntityLoadingType getLoadingType() {
        return this.loadingType;
    }

    /**
     * Maps each entity through copyOf into a new list, keeping the collection's iteration order.
     */
    public static Collection<? extends ServiceEntityDto> copyOf(Collection<? extends Entity> entities) {
        return entities.stream()
                .map(ServiceEntityDto::copyOf)
                .collect(Collectors.toList());
    }

    /**
     * Each attribute becomes a new DTO. Filter settings go through
     * ServiceEntityFilterSettingsDto.copyOf, which maps null settings to null.
     */
    public static ServiceEntityDto copyOf(final Entity entity) {
        final ServiceEntityDto result = new ServiceEntityDto();

        result.name = entity.name();
        result.displayName = entity.displayName();
        result.description = entity.description();
        result.attributes.addAll(ServiceEntityAttributeDto.copyOf(entity.attributes()));
        result.filterSettings = ServiceEntityFilterSettingsDto.copyOf(entity.filterSettings());
        result.serviceData = entity.serviceData();
        result.loadingType = entity.loadingType();

        return result;
    }

    /**
     * Sorts the copy in place with ATTRIBUTE_NAMES_COMPARATOR and leaves the source entity
     * untouched. List.sort is stable, so attributes whose keys are equal ignoring case keep their
     * source order.
     */
    public static ServiceEntityDto copyAndSortAttributes(final Entity entity) {
        ServiceEntityDto serviceEntityDto = ServiceEntityDto.copyOf(entity);
        serviceEntityDto.getAttributes().sort(ATTRIBUTE_NAMES_COMPARATOR);
        return serviceEntityDto;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Attribute lists are compared in order, so the same attributes in a different order make
        // the entities unequal.
        final ServiceEntityDto that = (ServiceEntityDto) o;
        return Objects.equals(name, that.name)
               && Objects.equals(displayName, that.displayName)
               && Objects.equals(description, that.description)
               && Objects.equals(attributes, that.attributes)
               && Objects.equals(serviceData, that.serviceData)
               && Objects.equals(filterSettings, that.filterSettings)
               && Objects.equals(loadingType, that.loadingType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, displayName, description, attributes, serviceData, filterSettings, loadingType);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("displayName", displayName)
                .append("description", description)
                .append("attributes", attributes)
                .append("serviceData", serviceData)
                .append("filterSettings", filterSettings)
                .append("loadingType", loadingType)
                .toString();
    }
}
