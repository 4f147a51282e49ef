/*
 * Data store that pushes each mutator straight into a Reactor FluxSink, so downstream subscribers
 * see writes as they are made. Once that sink is cancelled, further writes fail.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.MutatorHandler;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.concurrent.CancellationException;

import reactor.core.publisher.FluxSink;

public class FluxDataStore<C> extends DataStoreAdapter<C> {
    private FluxSink<StateMutator> fluxSink;

    public FluxDataStore(SimpleServiceAdapter<C> serviceAdapter, DataAccessor dataAccessor, FluxSink<StateMutator> fluxSink) {
        super(serviceAdapter, dataAccessor);
        this.fluxSink = fluxSink;
    }

    @Override
    void checkCancelled() {
        // After the downstream cancels, the next write throws CancellationException instead of
        // emitting into the sink.
        if (fluxSink.isCancelled()) {
            throw new CancellationException();
        }
    }

    @Override
    MutatorHandler getHandler() {
        // Each add on the handler becomes a next signal on the sink.
        return fluxSink::next;
    }
}
