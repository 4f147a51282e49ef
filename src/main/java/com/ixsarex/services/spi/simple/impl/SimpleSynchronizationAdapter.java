/*
 * Adapts a SimpleService to the reactive synchronization contract. Each subscription to the flux
 * from execute builds a fresh context adapter around its sink, runs the service's synchronize call
 * with it, then completes the flux, or errors it if any throwable other than CancellationException
 * escapes.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.SynchronizationType;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.simple.SimpleService;

import java.util.List;
import java.util.concurrent.CancellationException;

import reactor.core.publisher.Flux;

public class SimpleSynchronizationAdapter<C> implements ReactiveServiceSynchronization {

	private SimpleServiceAdapter<C> serviceAdapter;
	private final SimpleService<C> simpleService;

	public SimpleSynchronizationAdapter(SimpleServiceAdapter<C> serviceAdapter, SimpleService<C> simpleService) {
		this.serviceAdapter = serviceAdapter;
		this.simpleService = simpleService;
	}

	@Override
	public List<SynchronizationType> getSynchronizationTypes() {
		return simpleService.getSynchronizationTypes();
	}

	@Override
	public Flux<StateMutator> execute(SynchronizationExecutionContext executionContext) {
		return Flux.create(sink -> {
			SimpleSynchronizationContextAdapter<C> contextAdapter = new SimpleSynchronizationContextAdapter<>(serviceAdapter, this, executionContext, sink);
			try {
				// A full synchronization empties the store before the service runs, so it rebuilds
				// from nothing. The delete sits inside the same try, so if it fails the flux gets
				// an error.
				if (contextAdapter.isFullSynchronization())
					contextAdapter.store().deleteAll();
				simpleService.synchronize(contextAdapter);
				sink.complete();
			} catch (CancellationException ignore) {
				// a cancelled synchronization ends without a completion or error signal
			} catch (Throwable ex) {
				sink.error(ex);
			}
		});
	}
}
