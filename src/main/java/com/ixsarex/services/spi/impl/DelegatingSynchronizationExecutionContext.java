/*
 * Wraps a SynchronizationExecutionContext. The base class forwards the shared context methods, and
 * the four synchronization getters here forward to the same object. Values such as the latest
 * synchronization time are therefore computed by the wrapped context on each call.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.data.DataAccessor;

import java.time.Instant;
import java.util.Map;

public class DelegatingSynchronizationExecutionContext extends DelegatingExecutionContext
                                                                       implements SynchronizationExecutionContext {

    /**
     * Holds the same object as the inherited delegate. It is never updated if a subclass replaces
     * delegate.
     */
    private SynchronizationExecutionContext synchronizationExecutionContext;

    public DelegatingSynchronizationExecutionContext(SynchronizationExecutionContext synchronizationExecutionContext) {
        super(synchronizationExecutionContext);
        this.synchronizationExecutionContext=synchronizationExecutionContext;

    }

    @Override
    public String getSynchronizationTypeId() {
        return synchronizationExecutionContext.getSynchronizationTypeId();
    }

    @Override
    public Instant getLatestSynchronizationTime() {
        return synchronizationExecutionContext.getLatestSynchronizationTime();
    }

    @Override
    public Map<String,Instant> getSynchronizationsTimes() {
        return synchronizationExecutionContext.getSynchronizationsTimes();
    }

    @Override
    public DataAccessor dataAccessor() {
        return synchronizationExecutionContext.dataAccessor();
    }

}
