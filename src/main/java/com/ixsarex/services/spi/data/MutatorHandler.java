/*
 * Sink that takes the state mutators passed to it one at a time.
 */
package com.ixsarex.services.spi.data;

public interface MutatorHandler {
    void add(StateMutator mutator);
}
