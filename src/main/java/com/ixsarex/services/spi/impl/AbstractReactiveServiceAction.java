/*
 * Template for actions: execute builds a typed context per subscription, runs validation and then
 * the data updates, and disposes of the context through cleanup. Metadata comes from the
 * ConnectorAction annotation of the concrete class. Subclasses must implement buildContext and may
 * override the validation, update, result and cleanup hooks.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.common.utils.CachedUtil;
import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.ActionExecutionResult;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ServiceActionMetadata;
import com.ixsarex.services.spi.annotation.ConnectorAction;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class AbstractReactiveServiceAction<C extends ActionExecutionContext> implements ReactiveServiceAction {

    private static final Logger log = LoggerFactory.getLogger(AbstractReactiveServiceAction.class.getName());
    private final Supplier<ServiceActionMetadata> actionMetadata = CachedUtil.cached(this::getMetadataFromAnnotations);

    @Override
    public ServiceActionMetadata metadata() {
        return this.actionMetadata.get();
    }

    private BasicServiceActionMetadata getMetadataFromAnnotations() {
        ConnectorAction annotation = this.getClass().getAnnotation(ConnectorAction.class);
        // Throws NullPointerException when the subclass lacks ConnectorAction.
        Validate.notNull(annotation);
        return BasicServiceActionMetadata.instance(
                annotation.name(),
                annotation.description(),
                annotation.helpUrl());
    }

    @Override
    public List<ConfigurationParameter> parameters() {
        return Collections.emptyList();
    }
    
    @Override
    public Mono<ActionExecutionResult> execute(ActionExecutionContext executionContext) {
        // Mono.using builds the context on each subscription and calls cleanup once the result
        // completes, fails or is cancelled.
        return Mono.using(
                () -> buildContext(executionContext),
                this::executeInternal,
                this::cleanup);
    }
    
    protected abstract C buildContext(ActionExecutionContext executionContext);

    protected void cleanup(C context) {}

    protected Mono<ActionExecutionResult> executeInternal(C context) {
        // createDataUpdates is called while this chain is assembled, even if validation later
        // emits a result; only the subscription to its Flux waits until validateData completes
        // empty. A non-empty validateData result is returned unchanged.
        return validateData(context)
                .switchIfEmpty(createDataUpdates(context).collectList().flatMap(stateMutators -> getExecutionResult(context, stateMutators)));
    }

    protected Mono<ActionExecutionResult> getExecutionResult(C context, List<StateMutator> stateMutators) {
        // The default result wraps all collected mutators; an empty update Flux gives an executed
        // result with an empty list.
        return ActionExecutionResult.executed(stateMutators).toMono();
    }

    protected Mono<ActionExecutionResult> validateData(C context) {
        return Mono.empty();
    }

    protected Flux<StateMutator> createDataUpdates(C context) {
        return Flux.empty();
    }
}
