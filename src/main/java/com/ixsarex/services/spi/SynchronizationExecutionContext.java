/*
 * Extends the execution context with what a synchronization run needs: which type is running, when
 * earlier runs happened, and a data accessor.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.spi.data.DataAccessor;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nullable;

public interface SynchronizationExecutionContext extends ExecutionContext {

    String getSynchronizationTypeId();

    @Nullable
    Instant getLatestSynchronizationTime();

    Map<String, Instant> getSynchronizationsTimes();

    DataAccessor dataAccessor();

    /**
     * Compares ids rather than instances, so any context whose type id is "FULL" counts as a full
     * synchronization.
     */
    default boolean isFullSynchronization() {
        return SynchronizationType.FULL_SYNCHRONIZATION_TYPE.getId().equals(getSynchronizationTypeId());
    }
}
