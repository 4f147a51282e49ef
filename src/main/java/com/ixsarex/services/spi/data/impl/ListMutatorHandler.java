/*
 * Collects mutators in a list in arrival order; getMutators returns that live list, so later add
 * calls stay visible to any caller holding it.
 */
package com.ixsarex.services.spi.data.impl;

import com.ixsarex.services.spi.data.MutatorHandler;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.ArrayList;
import java.util.List;

public class ListMutatorHandler implements MutatorHandler {
    private final List<StateMutator> mutators = new ArrayList<>();

    @Override
    public void add(StateMutator mutator) {
        mutators.add(mutator);
    }

    public List<StateMutator> getMutators() {
        return mutators;
    }
}
