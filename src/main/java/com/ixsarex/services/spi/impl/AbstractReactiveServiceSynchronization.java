package com.ixsarex.services.spi.impl;

import com.google.common.collect.ImmutableList;
import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.SynchronizationType;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.List;

import reactor.core.publisher.Flux;

public abstract class AbstractReactiveServiceSynchronization<C extends SynchronizationExecutionContext> implements ReactiveServiceSynchronization {
	/**
	 * Implement in case there are specific types of synchronization implemented (incremental).
	 */
	@Override
	public List<SynchronizationType> getSynchronizationTypes() {
		// Both types are advertised by default, so subclasses must implement
		// incrementalSynchronization or narrow this list.
		return ImmutableList.of(SynchronizationType.FULL_SYNCHRONIZATION_TYPE, SynchronizationType.INCREMENTAL_SYNCHRONIZATION_TYPE);
	}

	@Override
	public Flux<StateMutator> execute(SynchronizationExecutionContext executionContext) {
		// The context is built per subscription and passed to cleanup after the chosen Flux
		// terminates or is cancelled.
		return Flux.using(
				() -> buildContext(executionContext),
				context -> {
					// The branch is chosen from the incoming executionContext, not from the built
					// context.
					if(executionContext.isFullSynchronization()) {
						return fullSynchronization(context);
					}

					return incrementalSynchronization(context);
				},
				this::cleanup);
	}
	
	protected abstract C buildContext(SynchronizationExecutionContext executionContext);

	protected void cleanup(C context) {}

	/**
	 * Implement to change behaviour of full synchronization.
	 */
	public abstract Flux<StateMutator> fullSynchronization(C context);

	/**
	 * Implement to change behaviour of incremental synchronization. This synchronization type requires {@link #getSynchronizationTypes()} to provide it.
	 */
	public abstract Flux<StateMutator> incrementalSynchronization(C context);
}
