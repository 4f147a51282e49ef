/*
 * An action a service exposes, with metadata and parameters, run asynchronously to produce an
 * ActionExecutionResult.
 */
package com.ixsarex.services.spi;

import java.util.List;

import reactor.core.publisher.Mono;

public interface ReactiveServiceAction {

    ServiceActionMetadata metadata();

    List<ConfigurationParameter> parameters();

    Mono<ActionExecutionResult> execute(ActionExecutionContext executionContext);
}
