/*
 * Reorganizes a stream of state mutators so that runs of inserts are re-batched into chunks of at
 * most 100 rows, keeping the stream's order.
 */
package com.ixsarex.services.common.utils;

import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.impl.BasicStateMutator;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import reactor.core.publisher.Flux;

public class SynchronizationUtils {

    private SynchronizationUtils() {
    }

    public static Flux<StateMutator> groupAndBufferMutators(final Flux<StateMutator> mutatorFlux, final Collection<String> entityNames) {
        // Consecutive mutators with the same entity name and mutation type form one window. Each
        // window holds a single key, so groupBy yields one group that concatMap drains in order.
        // For example I(A,30 rows), I(A,80), U(A), I(A,5) gives I(A,100), I(A,10), U(A), I(A,5).
        return mutatorFlux
                .windowUntilChanged(GroupKey::new)
                .concatMap(window -> window.groupBy(GroupKey::new))
                   .concatMap(groups -> {
                       // Only inserts for listed entities, or for any entity when the set is
                       // empty, are flattened and rebuilt with the entity of the run's first
                       // mutator; other groups pass through unchanged.
                       if (groups.key().mutationType == StateMutator.MutationType.INSERT &&
                               (entityNames.isEmpty() || entityNames.contains(groups.key().entity.name()))) {
                           return groups.flatMap(stateMutator -> Flux.fromIterable(stateMutator.data()))
                                   .buffer(100)
                                   .map(list -> BasicStateMutator.create(groups.key().mutationType, groups.key().entity, list));
                       } else {
                           return groups;
                       }
                   });

    }

    public static Flux<StateMutator> groupAndBufferMutators(final Flux<StateMutator> mutatorFlux) {
        return groupAndBufferMutators(mutatorFlux, Collections.emptySet());
    }

    private static class GroupKey {

        final Entity entity;
        final StateMutator.MutationType mutationType;

        private GroupKey(StateMutator stateMutator) {
            this.entity = stateMutator.entity();
            this.mutationType = stateMutator.mutationType();
        }

        /**
         * Equality uses the entity name, not the entity object, and hashCode hashes the same two
         * fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final GroupKey groupKey = (GroupKey) o;
            return entity.name().equals(groupKey.entity.name()) &&
                    mutationType == groupKey.mutationType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(entity.name(), mutationType);
        }
    }
}
