/*
 * Describes one entity attribute as an immutable value: name, display name, type, key and index
 * flags, mandatory and preselected flags, an optional reference to another entity, service data
 * and a source-id flag. Instances come from the nested Builder, either directly or through the
 * attribute, primaryKey and indexed shortcuts, and the builder defaults make every new attribute
 * mandatory and preselected. To change a built attribute, builder(Attribute) copies every field
 * from any Attribute implementation into a fresh builder, which the with*Reference methods use to
 * return a new instance instead of altering this one.
 */
package com.ixsarex.services.spi.model.impl;

import com.ixsarex.services.common.utils.NamingUtils;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.EntityReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicAttribute implements Attribute {
    private final String name;
    private final String displayName;
    private final TypeMetadata type;
    private final boolean isPrimaryKey;
    private final boolean isIndexed;
    private final boolean mandatory;
    private final boolean preselected;
    private final EntityReference entityReference;
    private final String serviceData;
    private final boolean sourceId;

    public static BasicAttribute attribute(String name, TypeMetadata type) {
        return new Builder(name, type).build();
    }

    public static BasicAttribute primaryKey(String name, TypeMetadata type) {
        return new Builder(name, type).primaryKey().build();
    }

    public static BasicAttribute indexed(String name, TypeMetadata type) {
        return new Builder(name, type).indexed().build();
    }

    /**
     * Protected so instances come from the builder or subclasses; under the package's non-null
     * default, only displayName, entityReference and serviceData are marked as accepting null.
     */
    protected BasicAttribute(
            String name,
            @Nullable String displayName,
            TypeMetadata type,
            boolean isPrimaryKey,
            boolean isIndexed,
            boolean mandatory,
            boolean preselected,
            @Nullable EntityReference entityReference,
            @Nullable String serviceData,
            boolean sourceId) {
        this.name = name;
        // A null or empty display name is derived from the name, but a blank one such as " "
        // passes isNotEmpty and is kept exactly as given.
        this.displayName = StringUtils.isNotEmpty(displayName) ? displayName : NamingUtils.convertToDisplayName(name);
        this.type = type;
        this.isPrimaryKey = isPrimaryKey;
        this.isIndexed = isIndexed;
        this.mandatory = mandatory;
        this.preselected = preselected;
        this.entityReference = entityReference;
        this.serviceData = serviceData;
        this.sourceId = sourceId;
    }


    @Override
    public String name() {
        return name;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    @Override
    public TypeMetadata type() {
        return type;
    }

    @Override
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    @Override
    public boolean isIndexed() {
        return isIndexed;
    }

    @Override
    public EntityReference references() {
        return entityReference;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public boolean isPreselected() {
        return preselected;
    }

    @Override
    public String serviceData() {
        return serviceData;
    }

    @Override
    public boolean isSourceId() {
        return sourceId;
    }

    /**
     * Delegates with no group, so the resulting reference reports a null referenceGroup.
     */
    public BasicAttribute withEntityReference(String targetEntityName, String targetAttributeName) {
        return withGroupEntityReference(targetEntityName, targetAttributeName, null);
    }

    /**
     * Copies every field through builder(this) and replaces only the reference, so this attribute
     * itself stays unchanged.
     */
    public BasicAttribute withGroupEntityReference(String targetEntityName, String targetAttributeName, @Nullable String referenceGroup) {
        return builder(this).setEntityReference(new BasicEntityReference(targetEntityName, targetAttributeName, referenceGroup)).build();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("displayName", displayName)
                .append("type", type)
                .append("isPrimaryKey", isPrimaryKey)
                .append("isIndexed", isIndexed)
                .append("mandatory", mandatory)
                .append("preselected", preselected)
                .append("entityReference", entityReference)
                .append("serviceData", serviceData)
                .append("sourceId", sourceId)
                .toString();
    }

    public static Builder builder(String name, TypeMetadata type) {
        return new Builder(name, type);
    }

    /**
     * Copies each field from the source so that build gives a BasicAttribute with the same values;
     * the source may be any Attribute implementation, not only this class.
     */
    public static Builder builder(Attribute sourceAttribute) {
        Builder builder = new Builder(sourceAttribute.name(), sourceAttribute.type());
        builder.displayName = sourceAttribute.displayName();
        builder.isPrimaryKey = sourceAttribute.isPrimaryKey();
        builder.isIndexed = sourceAttribute.isIndexed();
        builder.mandatory = sourceAttribute.isMandatory();
        builder.preselected = sourceAttribute.isPreselected();
        // The source reference is rebuilt as a BasicEntityReference from its three values, so the
        // copy never shares the source's reference object; with no reference the builder field
        // stays null.
        if (sourceAttribute.references() != null) {
            builder.entityReference = new BasicEntityReference(sourceAttribute.references().targetEntityName(), sourceAttribute.references().targetEntityAttribute(), sourceAttribute.references().referenceGroup());
        }
        builder.serviceData = sourceAttribute.serviceData();
        builder.sourceId = sourceAttribute.isSourceId();
        return builder;
    }

    /**
     * Collects values for one attribute; name and type are fixed at construction, and build can be
     * called repeatedly, each call giving a new instance from the current values.
     */
    public static class Builder {
        private final String name;
        private final TypeMetadata type;
        private String displayName;
        private boolean isPrimaryKey;
        private boolean isIndexed;
        /**
         * Both mandatory and preselected start true, so a plain attribute(name, type) is
         * mandatory, preselected, not a key and not indexed.
         */
        private boolean mandatory = true;
        private boolean preselected = true;
        private EntityReference entityReference;
        private String serviceData;
        private boolean sourceId;

        public Builder(String name, TypeMetadata type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Clears the index flag as well, so primaryKey() then indexed() leaves only indexed set,
         * and the reverse order leaves only the key set.
         */
        public Builder primaryKey() {
            this.isPrimaryKey = true;
            this.isIndexed = false;
            return this;
        }

        public Builder sourceId() {
            this.sourceId = true;
            return this;
        }

        public Builder setSourceId(boolean sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder indexed() {
            this.isPrimaryKey = false;
            this.isIndexed = true;
            return this;
        }

        /**
         * Unlike primaryKey() and indexed(), this setter and setIndexed each touch one flag, so
         * calling both with true yields an attribute that is a key and indexed at once.
         */
        public Builder setPrimaryKey(boolean primaryKey) {
            this.isPrimaryKey = primaryKey;
            return this;
        }

        public Builder setIndexed(boolean indexed) {
            this.isIndexed = indexed;
            return this;
        }

        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setEntityReference(@Nullable EntityReference entityReference) {
            this.entityReference = entityReference;
            return this;
        }

        public Builder setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
            return this;
        }

        public Builder setPreselected(boolean preselected) {
            this.preselected = preselected;
            return this;
        }

        public Builder setServiceData(@Nullable String serviceData) {
            this.serviceData = serviceData;
            return this;
        }

        /**
         * Display name defaulting happens in the constructor, so a null display name on the
         * builder still yields one derived from the name.
         */
        public BasicAttribute build() {
            return new BasicAttribute(
                    name,
                    displayName,
                    type,
                    isPrimaryKey,
                    isIndexed,
                    mandatory,
                    preselected,
                    entityReference,
                    serviceData,
                    sourceId
            );
        }
    }
}
