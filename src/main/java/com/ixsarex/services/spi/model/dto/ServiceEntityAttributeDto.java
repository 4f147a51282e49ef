/*
 * Mutable Attribute implementation that holds a snapshot of another Attribute. copyOf builds one
 * from any Attribute, turning the type into a ServiceEntityAttributeDataTypeDto and the reference
 * into a ServiceEntityReferenceDto. type() turns the stored DTO back into TypeMetadata whenever it
 * is called. Chained setters and get-style accessors sit beside the interface methods, and both
 * read and write the same fields.
 */
package com.ixsarex.services.spi.model.dto;

import com.google.common.collect.Lists;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.EntityReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServiceEntityAttributeDto implements Attribute {

    private String name;
    private String displayName;
    private ServiceEntityAttributeDataTypeDto type;
    private boolean primaryKey;
    private boolean indexed;
    private ServiceEntityReferenceDto reference;
    private String serviceData;
    /**
     * mandatory and preselected start false in a new instance, although the Attribute defaults
     * return true. copyOf always takes the source's values instead.
     */
    private boolean mandatory;
    private boolean preselected;
    private boolean sourceId;

    @Override
    public String name() {
        return name;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ServiceEntityAttributeDto setDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * Builds the result through fromDtoType on every call. If no type has been set, this throws
     * NullPointerException, because fromDtoType reads the DTO's fields directly.
     */
    @Override
    public TypeMetadata type() {
        return ServiceEntityAttributeDataTypeDto.fromDtoType(type);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public boolean isIndexed() {
        return indexed;
    }

    @Override
    public EntityReference references() {
        return reference;
    }

    @Override
    public String serviceData() {
        return serviceData;
    }

    public String getName() {
        return name;
    }

    public ServiceEntityAttributeDto setName(final String name) {
        this.name = name;
        return this;
    }

    public ServiceEntityAttributeDataTypeDto getType() {
        return type;
    }

    public ServiceEntityAttributeDto setType(final ServiceEntityAttributeDataTypeDto type) {
        this.type = type;
        return this;
    }

    public ServiceEntityAttributeDto setPrimaryKey(final boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public ServiceEntityAttributeDto setIndexed(final boolean indexed) {
        this.indexed = indexed;
        return this;
    }

    public ServiceEntityReferenceDto getReference() {
        return reference;
    }

    public ServiceEntityAttributeDto setReference(final ServiceEntityReferenceDto reference) {
        this.reference = reference;
        return this;
    }

    public String getServiceData() {
        return serviceData;
    }

    public ServiceEntityAttributeDto setServiceData(final String serviceData) {
        this.serviceData = serviceData;
        return this;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public ServiceEntityAttributeDto setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    @Override
    public boolean isPreselected() {
        return preselected;
    }

    public ServiceEntityAttributeDto setPreselected(final boolean preselected) {
        this.preselected = preselected;
        return this;
    }

    @Override
    public boolean isSourceId() {
        return sourceId;
    }

    public ServiceEntityAttributeDto setSourceId(final boolean sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public static ServiceEntityAttributeDto copyOf(final Attribute attribute) {
        final ServiceEntityAttributeDto result = new ServiceEntityAttributeDto();

        result.name = attribute.name();
        result.displayName = attribute.displayName();
        // attribute.type() must not be null, because the data type copy calls its getters
        // directly.
        result.type = ServiceEntityAttributeDataTypeDto.copyOf(attribute.type());
        result.primaryKey = attribute.isPrimaryKey();
        result.indexed = attribute.isIndexed();
        // A reference is copied only when it is non-null; otherwise the field keeps its null
        // default.
        Optional.ofNullable(attribute.references()).ifPresent(reference -> result.reference = ServiceEntityReferenceDto.copyOf(reference));
        result.serviceData = attribute.serviceData();
        result.mandatory = attribute.isMandatory();
        result.preselected = attribute.isPreselected();
        result.sourceId = attribute.isSourceId();

        return result;
    }

    /**
     * Lists.transform returns a lazy view. Wrapping it in a new ArrayList runs copyOf once per
     * element right away and gives an independent, mutable list in the same order. Without the
     * copy, every read of the view would build new DTOs.
     */
    public static List<ServiceEntityAttributeDto> copyOf(final List<? extends Attribute> attributes) {
        return new ArrayList<>(Lists.transform(attributes, ServiceEntityAttributeDto::copyOf));
    }

    /**
     * Compares all ten fields. The type is compared through
     * ServiceEntityAttributeDataTypeDto.equals, so its bit-size rule applies here too.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ServiceEntityAttributeDto that = (ServiceEntityAttributeDto) o;
        return primaryKey == that.primaryKey
               && indexed == that.indexed
               && mandatory == that.mandatory
               && preselected == that.preselected
               && Objects.equals(name, that.name)
               && Objects.equals(displayName, that.displayName)
               && Objects.equals(type, that.type)
               && Objects.equals(reference, that.reference)
               && Objects.equals(serviceData, that.serviceData)
               && sourceId == that.sourceId;
    }

    /**
     * Hashes nine of the fields and leaves out preselected. Equal objects still get equal hashes,
     * but two objects that differ only in preselected hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, displayName, type, primaryKey, indexed, reference, serviceData, mandatory, sourceId);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("displayName", displayName)
                .append("type", type)
                .append("primaryKey", primaryKey)
                .append("indexed", indexed)
                .append("reference", reference)
                .append("serviceData", serviceData)
                .append("mandatory", mandatory)
                .append("preselected", preselected)
                .append("sourceId", sourceId)
                .toString();
    }
}
