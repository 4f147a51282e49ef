/*
 * Data store that buffers mutators in a list rather than streaming them, so the owner can read
 * them back after the code that wrote them finishes.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.MutatorHandler;
import com.ixsarex.services.spi.data.impl.ListMutatorHandler;

public class MemoryDataStore<C> extends DataStoreAdapter<C> {
    /**
     * One list per store instance. SimpleActionContextAdapter reads it through
     * getListMutatorHandler.
     */
    private ListMutatorHandler listMutatorHandler = new ListMutatorHandler();

    public MemoryDataStore(SimpleServiceAdapter<C> serviceAdapter, DataAccessor dataAccessor) {
        super(serviceAdapter, dataAccessor);
    }

    /**
     * A buffered store has nothing to cancel, so every write goes ahead.
     */
    @Override
    void checkCancelled() {
    }

    @Override
    MutatorHandler getHandler() {
        return listMutatorHandler;
    }

    public ListMutatorHandler getListMutatorHandler() {
        return listMutatorHandler;
    }
}
