/*
 * Wraps a function that turns a synchronization context into a Flux of state mutators, presenting
 * it as a synchronization that offers only the full type. The function runs only for contexts that
 * report a full synchronization.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.SynchronizationType;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import reactor.core.publisher.Flux;

public class ReactiveFullSynchronization implements ReactiveServiceSynchronization {

	private Function<SynchronizationExecutionContext, Flux<StateMutator>> syncFunction;

	public ReactiveFullSynchronization(Function<SynchronizationExecutionContext, Flux<StateMutator>> syncFunction) {
		this.syncFunction = syncFunction;
	}

	@Override
	public List<SynchronizationType> getSynchronizationTypes() {
		return Collections.singletonList(SynchronizationType.FULL_SYNCHRONIZATION_TYPE);
	}

	@Override
	public Flux<StateMutator> execute(final SynchronizationExecutionContext executionContext) {
		// A non-full context fails at call time with an exception thrown directly from execute,
		// before any Flux is created, rather than through an error signal.
		if (executionContext.isFullSynchronization()) {
			return syncFunction.apply(executionContext);
		} else {
			throw new UnsupportedOperationException("Service supports only full synchronization");
		}
	}
}
