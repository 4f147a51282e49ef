/*
 * Describes an entity as an immutable value holding its name, display name, description, service
 * data, attribute list, filter settings and loading type. Instances come from the short public
 * constructor, the nested Builder or the with* copy methods, and all of them pass through the
 * protected constructor, which derives a missing display name from the name and wraps the
 * attribute list in a read-only view, using an empty list for null. The filter settings object is
 * passed along by reference, so copies made by withAttributes, withFilterSettings or
 * Builder(Entity) share the same mutable settings instance.
 */
package com.ixsarex.services.spi.model.impl;

import com.ixsarex.services.common.utils.NamingUtils;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.EntityFilterSettings;
import com.ixsarex.services.spi.model.EntityLoadingType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicEntity implements Entity {
    private final String name;
    private final String displayName;
    private final String description;
    private final String serviceData;
    private final List<Attribute> attributes;
    private final EntityFilterSettings filterSettings;
    private final EntityLoadingType loadingType;

    /**
     * Uses a derived display name, no service data, fresh default filter settings and PULL
     * loading.
     */
    public BasicEntity(
            String name,
            String description,
            List<Attribute> attributes) {
        this(name, null, description, null, attributes, new BasicEntityFilterSettings(), EntityLoadingType.PULL);
    }

    protected BasicEntity(
            String name,
            @Nullable String displayName,
            String description,
            @Nullable String serviceData,
            @Nullable List<Attribute> attributes,
            EntityFilterSettings filterSettings,
            EntityLoadingType loadingType) {
        this.name = name;
        this.displayName = StringUtils.isNotEmpty(displayName) ? displayName : NamingUtils.convertToDisplayName(name);
        this.description = description;
        this.serviceData = serviceData;
        this.filterSettings = filterSettings;
        this.loadingType = loadingType;
        // A null list becomes an empty list, so attributes() never returns null; a given list is
        // wrapped, not copied, so later changes the caller makes to it still show through.
        if (attributes == null) {
            this.attributes = Collections.emptyList();
        } else {
            this.attributes = Collections.unmodifiableList(attributes);
        }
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
    public String description() {
        return description;
    }

    @Override
    public String serviceData() {
        return serviceData;
    }

    @Override
    public List<Attribute> attributes() {
        return attributes;
    }

    @Override
    public EntityFilterSettings filterSettings() {
        return filterSettings;
    }

    @Override
    public EntityLoadingType loadingType() {
        return loadingType;
    }

    /**
     * Returns the interface type, unlike withFilterSettings; the new list is backed by the given
     * array and replaces every existing attribute rather than adding to them.
     */
    public Entity withAttributes(Attribute... newAttributes) {
        return new BasicEntity(
                name,
                displayName,
                description,
                serviceData,
                Arrays.asList(newAttributes),
                filterSettings,
                loadingType
        );
    }

    /**
     * Keeps the current attribute list and every other value, swapping only the filter settings.
     */
    public BasicEntity withFilterSettings(EntityFilterSettings filterSettings) {
        return new BasicEntity(
                name,
                displayName,
                description,
                serviceData,
                attributes,
                filterSettings,
                loadingType
        );
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("displayName", displayName)
                .append("description", description)
                .append("serviceData", serviceData)
                .append("attributes", attributes)
                .append("filterSettings", filterSettings)
                .append("loadingType", loadingType)
                .toString();
    }

    public static class Builder {
        private final String name;
        private final String description;
        private String displayName;
        private String serviceData;
        private List<Attribute> attributes;
        /**
         * Each builder creates its own default settings, so entities from separate builders share
         * settings only when one is set explicitly.
         */
        private EntityFilterSettings filterSettings = new BasicEntityFilterSettings();
        private EntityLoadingType loadingType = EntityLoadingType.PULL;

        /**
         * Description defaults to the empty string here, not null.
         */
        public Builder(String name) {
            this(name, "");
        }

        public Builder(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Takes the source's stored display name and its attribute list as returned, so build
         * wraps that list again in a further read-only view.
         */
        public Builder(Entity entity) {
            this(entity.name(), entity.description());
            setDisplayName(entity.displayName());
            setServiceData(entity.serviceData());
            setAttributes(entity.attributes());
            setFilterSettings(entity.filterSettings());
            setLoadingType(entity.loadingType());
        }

        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * The list is kept by reference until build, so changes made to it before build are
         * included.
         */
        public Builder setAttributes(List<Attribute> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder setAttributes(Attribute... attributes) {
            this.attributes = Arrays.asList(attributes);
            return this;
        }

        public Builder setFilterSettings(EntityFilterSettings filterSettings) {
            this.filterSettings = filterSettings;
            return this;
        }

        public Builder setServiceData(@Nullable String serviceData) {
            this.serviceData = serviceData;
            return this;
        }

        public Builder setLoadingType(EntityLoadingType loadingType) {
            this.loadingType = loadingType;
            return this;
        }

        /**
         * Leaving attributes unset gives an entity with an empty list, since the constructor
         * replaces null.
         */
        public BasicEntity build() {
            return new BasicEntity(
                    name,
                    displayName,
                    description,
                    serviceData,
                    attributes,
                    filterSettings,
                    loadingType
            );
        }
    }
}
