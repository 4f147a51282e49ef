/*
 * Fixes one mutation type and passes it, with each conversion request, to EntityModelHandler. It
 * can turn a list or a single object into a StateMutator, or supply a Flux transformer that emits
 * mutators. The static helpers preset REPLACE or INSERT.
 */
package com.ixsarex.services.spi.data.impl;

import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class MutationStrategy {

    private final EntityModelHandler entityModelHandler;
    private final StateMutator.MutationType mutationType;

    public MutationStrategy(EntityModelHandler entityModelHandler, StateMutator.MutationType mutationType) {
        this.entityModelHandler = entityModelHandler;
        this.mutationType = mutationType;
    }

    public <E> Mono<StateMutator> toMutator(Class<E> entityClass, List<E> data) {
        return entityModelHandler.getMutator(mutationType, entityClass, data);
    }

    /**
     * Wraps the single object in a one-element immutable list and then takes the list path.
     */
    public <E> Mono<StateMutator> toMutator(Class<E> entityClass, E data) {
        return toMutator(entityClass, Collections.singletonList(data));
    }

    public StateMutator.MutationType getMutationType() {
        return mutationType;
    }

    /**
     * Delegates with the stored type; the Function type lets a Flux of E be turned into a
     * Publisher of StateMutator, for example through Flux.transform.
     */
    public <E> Function<? super Flux<E>,? extends Publisher<StateMutator>> getDataTransformer(Class<E> entityClass) {
        return entityModelHandler.getDataTransformer(mutationType, entityClass);
    }

    public static MutationStrategy toReplaceMutators(EntityModelHandler entityModelHandler) {
        return new MutationStrategy(entityModelHandler, StateMutator.MutationType.REPLACE);
    }

    public static MutationStrategy toInsertMutators(EntityModelHandler entityModelHandler) {
        return new MutationStrategy(entityModelHandler, StateMutator.MutationType.INSERT);
    }

}
