package com.ixsarex.services.common.test.matchers;

import com.ixsarex.services.spi.data.StateMutator;

/**
 * Helper functional interface for matching StateMutator.
 */
@FunctionalInterface
public interface StateMutatorsMatcher {
    /**
     * Returns true when the given mutator satisfies this matcher.
     */
    boolean checkMatch(StateMutator stateMutator);
}
