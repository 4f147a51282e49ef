/*
 * Connector service contract: metadata, resources, parameters with groups, default entities,
 * synchronization, actions, configuration validation and authentication. Its defaults return no
 * updates, a single default parameter group and a new EmptyAuthentication for both service and
 * user authentication.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.spi.impl.EmptyAuthentication;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.update.ServiceUpdate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * A connector service, found through {@link java.util.ServiceLoader}
 * ({@code META-INF/services/com.ixsarex.services.spi.ReactiveService}).
 */
public interface ReactiveService {

    ServiceMetadata getMetadata();

    ServiceResources getResources();

    /**
     * Services without updates need not override this.
     */
    default List<ServiceUpdate> getUpdates() {
        return Collections.emptyList();
    }

    List<ConfigurationParameter> getParameters();

    default List<ConfigurationParameterGroup> getParameterGroups() {
        // A new single-element list each call, built from StandardParameterGroup.DEFAULT.
        return List.of(StandardParameterGroup.DEFAULT.toGroup());
    }

    List<? extends Entity> getDefaultEntities();

    ReactiveServiceSynchronization getSynchronization();

    Collection<ReactiveServiceAction> getActions();

    Mono<Void> validateConfiguration(Map<String, Object> configuration);

    /**
     * Passes only the configuration on; the rest of the context is not forwarded.
     */
    default Mono<Void> validateConfiguration(ValidateConfigurationContext context) {
        return validateConfiguration(context.configuration());
    }

    /**
     * A new EmptyAuthentication instance is returned on each call.
     */
    default Authentication getAuthentication() {
        return new EmptyAuthentication();
    }

    default Authentication getUserAuthentication() {
        return new EmptyAuthentication();
    }
}
