/*
 * Wraps a SimpleAction as a ReactiveServiceAction. It publishes the action's name and parameter
 * definitions, and on execute it builds a new SimpleActionContextAdapter and runs the action
 * inside a Mono. The parameter handler is created once and used by every context to parse raw
 * parameters.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.common.service.ConfigurationParameterHandler;
import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.ActionExecutionResult;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ServiceActionMetadata;
import com.ixsarex.services.spi.impl.BasicServiceActionMetadata;
import com.ixsarex.services.spi.simple.SimpleAction;

import java.util.List;

import reactor.core.publisher.Mono;

public class SimpleActionAdapter<C, P> implements ReactiveServiceAction {
    private SimpleServiceAdapter<C> serviceAdapter;
    private SimpleAction<C, P> simpleAction;
    ConfigurationParameterHandler<P> parameterHandler;

    public SimpleActionAdapter(SimpleServiceAdapter<C> serviceAdapter, SimpleAction<C, P> simpleAction) {
        this.serviceAdapter = serviceAdapter;
        this.simpleAction = simpleAction;
        // Definitions come from the action's declared parameter class. The context adapter reads
        // this package-private field to parse each call's input.
        this.parameterHandler = new ConfigurationParameterHandler<>(simpleAction.parameters(), false);
    }

    @Override
    public ServiceActionMetadata metadata() {
        // The description is empty, so only the name identifies the action.
        return BasicServiceActionMetadata.instance(simpleAction.name(), "");
    }

    @Override
    public List<ConfigurationParameter> parameters() {
        return parameterHandler.getParameters();
    }

    @Override
    public Mono<ActionExecutionResult> execute(ActionExecutionContext executionContext) {
        // Mono.create defers the work: nothing runs, parameter parsing included, until the Mono is
        // subscribed, and it runs again for each subscription.
        return Mono.create(monoSink -> {
            // Built per execution, so each run gets its own memory store and its own list of
            // recorded mutators.
            SimpleActionContextAdapter<C, P> actionContext = new SimpleActionContextAdapter<>(serviceAdapter, this, executionContext);
            try {
                ActionExecutionResult result = simpleAction.execute(actionContext);
                monoSink.success(result);
            } catch (Throwable ex) {
                monoSink.error(ex);
            }
        });
    }
}
