/*
 * Gives access to a service's resources as input streams. A template can be looked up by platform
 * major and minor version. Custom resources are keyed by type, each with a path. Each lookup
 * returns null when nothing is found.
 */
package com.ixsarex.services.spi;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Resources of a service: its application template and custom resources such as help.
 */
public interface ServiceResources {

    enum ResourceType {
        HELP,
        SAPP_TEMPLATE
    }

    interface CustomResource {
        ResourceType getType();

        String getPath();
    }

    @Nullable
    InputStream template();

    @Nullable
    InputStream template(int ixsarexMajorVersion, int ixsarexMinorVersion);

    Map<ResourceType, CustomResource> resources();

    @Nullable
    InputStream resource(String path);

    @Nullable
    InputStream resource(ResourceType resourceType);
}
