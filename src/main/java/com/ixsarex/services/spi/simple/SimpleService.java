/*
 * Contract a service implements: its name, version, configuration class, entity classes and a
 * synchronize step. The defaults offer only full synchronization, no actions and no extra
 * configuration checks.
 */
package com.ixsarex.services.spi.simple;

import com.ixsarex.services.spi.SynchronizationType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface SimpleService<C> {
    String getName();
    String getVersion();
    Class<C> getConfiguration();
    List<Class<?>> getEntities();
    void synchronize(SimpleSynchronizationContext<C> context) throws Exception;
    /**
     * A one-element list, so a service that overrides nothing supports full synchronization only.
     */
    default List<SynchronizationType> getSynchronizationTypes() {
        return Collections.singletonList(SynchronizationType.FULL_SYNCHRONIZATION_TYPE);
    }
    default Collection<SimpleAction<C, ?>> getActions() {
        return Collections.emptyList();   // by default, no custom actions
    }
    default void validateConfiguration(C configuration) {
        // By default, no explicit validation is done.
    }
}
