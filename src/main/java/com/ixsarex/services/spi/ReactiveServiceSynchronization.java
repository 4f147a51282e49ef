/*
 * Declares a synchronization contract: it lists the synchronization types it supports and returns
 * a reactive stream of state mutators for each run.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.spi.data.StateMutator;

import java.util.List;

import reactor.core.publisher.Flux;

public interface ReactiveServiceSynchronization {

    List<SynchronizationType> getSynchronizationTypes();

    Flux<StateMutator> execute(SynchronizationExecutionContext executionContext);
}
