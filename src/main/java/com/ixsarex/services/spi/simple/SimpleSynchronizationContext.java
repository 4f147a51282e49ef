/*
 * Context handed to one synchronization run: the configuration, a data store for writes, the
 * previous run time and the requested type id.
 */
package com.ixsarex.services.spi.simple;

import com.ixsarex.services.spi.SynchronizationType;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;

import java.time.Instant;

import javax.annotation.Nullable;

public interface SimpleSynchronizationContext<C> {
    C configuration();
    DataStore store();
    /**
     * May be null, so callers must check it before using it.
     */
    @Nullable
    Instant getLatestSynchronizationTime();
    String getSynchronizationTypeId();
    /**
     * Compares ids, so the result is true only when the requested id equals the full type's id.
     */
    default boolean isFullSynchronization() {
        return SynchronizationType.FULL_SYNCHRONIZATION_TYPE.getId().equals(getSynchronizationTypeId());
    }
    ServiceSecurity security();
}
