/*
 * Fluently configured matcher: a state mutator matches when its mutation type is in the chosen set
 * and its data emptiness agrees with the expected flag.
 */
package com.ixsarex.services.common.test.matchers;

import com.ixsarex.services.spi.data.StateMutator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BasicStateMutatorsMatcher implements StateMutatorsMatcher {

    private Set<StateMutator.MutationType> matchTypes = new HashSet<>();
    private boolean hasData = true;

    public BasicStateMutatorsMatcher matchType(StateMutator.MutationType... mutationTypes) {
        // Replaces the previous set rather than adding to it; until this is called, the set is
        // empty and no mutator matches.
        matchTypes = new HashSet<>(Arrays.asList(mutationTypes));
        return this;
    }

    public BasicStateMutatorsMatcher matchEmptyData() {
        hasData = false;
        return this;
    }

    @Override
    public boolean checkMatch(StateMutator mutator) {
        // With hasData true, the data must be non-empty; after matchEmptyData, it must be empty.
        return  matchTypes.contains(mutator.mutationType()) && (hasData ^ mutator.data().isEmpty());
    }
}
