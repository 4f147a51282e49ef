/*
 * Holds the state mutators an action produced, built with executed.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.spi.data.StateMutator;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Result of an executed action: the state mutators it produced.
 */
public class ActionExecutionResult {

    private final List<StateMutator> stateMutators;

    /**
     * Stores the list as given, without copying; the constructor is protected so subclasses can
     * extend the result.
     */
    protected ActionExecutionResult(List<StateMutator> stateMutators) {
        this.stateMutators = stateMutators;
    }

    public static ActionExecutionResult executed(List<StateMutator> stateMutators) {
        return new ActionExecutionResult(stateMutators);
    }

    public List<StateMutator> stateMutators() {
        return stateMutators;
    }

    /**
     * Mono.just emits this same instance to every subscriber.
     */
    public Mono<ActionExecutionResult> toMono() {
        return Mono.just(this);
    }
}
