/*
 * Immutable value object for a service's custom resource, holding a type, a path and an optional
 * description. Lombok generates the getters, and equality and toString over all three fields.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ServiceResources;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A custom resource of a service (e.g. its help page), identified by its type and path.
 */
@Getter
@EqualsAndHashCode
@ToString
public class BasicCustomResource implements ServiceResources.CustomResource {
    private final ServiceResources.ResourceType type;
    private final String path;
    @Nullable
    private final String description;

    /**
     * Leaves the description null, so two resources that differ only by a missing description
     * compare unequal.
     */
    public BasicCustomResource(ServiceResources.ResourceType type, String path) {
        this(type, path, null);
    }

    public BasicCustomResource(ServiceResources.ResourceType type, String path, @Nullable String description) {
        this.type = type;
        this.path = path;
        this.description = description;
    }
}
