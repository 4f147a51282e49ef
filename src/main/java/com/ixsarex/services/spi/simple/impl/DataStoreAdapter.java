/*
 * Turns DataStore writes into StateMutators built by the service's EntityModelHandler and passes
 * each one to a handler that the subclass supplies. Every write first calls checkCancelled, so a
 * subclass can stop a write before any mutator is produced. Queries skip the handler and read
 * through the DataAccessor given at construction.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.MutatorHandler;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.simple.DataStore;
import com.ixsarex.services.spi.simple.SimpleEntityQuery;

abstract class DataStoreAdapter<C> implements DataStore {
    private final SimpleServiceAdapter<C> serviceAdapter;
    private DataAccessor dataAccessor;

    public DataStoreAdapter(SimpleServiceAdapter<C> serviceAdapter, DataAccessor dataAccessor) {
        this.serviceAdapter = serviceAdapter;
        this.dataAccessor = dataAccessor;
    }

    @Override
    public void insert(Object data) {
        checkCancelled();
        // Nothing is added until the subscription receives values. Each emitted mutator goes to
        // the handler returned by getHandler at this call.
        serviceAdapter.entityHandler.getMutator(StateMutator.MutationType.INSERT, data)
                .subscribe(this.getHandler()::add);
    }

    @Override
    public void update(Object data) {
        checkCancelled();
        serviceAdapter.entityHandler.getMutator(StateMutator.MutationType.UPDATE, data)
                .subscribe(this.getHandler()::add);
    }

    @Override
    public void delete(Object data) {
        checkCancelled();
        serviceAdapter.entityHandler.getMutator(StateMutator.MutationType.DELETE, data)
                .subscribe(this.getHandler()::add);
    }

    @Override
    public void deleteAll() {
        checkCancelled();
        // Every mutator that the full-delete source emits is handed to the handler, one add per
        // mutator.
        serviceAdapter.entityHandler.getDeleteAllMutators().subscribe(this.getHandler()::add);
    }

    @Override
    public void replace(Object data) {
        checkCancelled();
        serviceAdapter.entityHandler.getMutator(StateMutator.MutationType.REPLACE, data)
                .subscribe(this.getHandler()::add);
    }

    @Override
    public <T> SimpleEntityQuery<T> query(Class<T> entity) {
        return new SimpleEntityQuery<>(serviceAdapter.entityHandler, entity, dataAccessor);
    }

    /**
     * Called at the start of every write. An implementation throws here to refuse the write.
     */
    abstract void checkCancelled();
    /**
     * Destination of produced mutators, fetched once per write call.
     */
    abstract MutatorHandler getHandler();
}
