/*
 * Base service that stores the name, version, configuration class and entity classes given to its
 * constructor and returns them from the SimpleService getters. It also offers a helper that builds
 * an HTTP client provider for the service.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.spi.simple.SimpleService;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public abstract class SimpleAbstractService<C> implements SimpleService<C> {
    private final String name;
    private final String version;
    private final Class<C> configuration;
    private List<Class<?>> entities;

    public SimpleAbstractService(String name, String version, Class<C> configuration, Class<?>... entities) {
        this.name = name;
        this.version = version;
        this.configuration = configuration;
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding or removing
        // entities later throws. Passing no entities gives an empty list.
        this.entities = Arrays.asList(entities);
    }

    public HttpClientProvider createProvider() {
        // Each call builds a new provider labelled "service-" plus the service name, logging under
        // the concrete subclass's logger.
        return HttpClientProvider.withCacheBoundedThreadPool(1,
                "service-" + getName(),
                LoggerFactory.getLogger(getClass()));
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public Class<C> getConfiguration() {
        return this.configuration;
    }

    @Override
    public List<Class<?>> getEntities() {
        return entities;
    }
}
