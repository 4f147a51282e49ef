/*
 * A batch change to one entity: its mutation type, the records it carries and an optional
 * condition, which is empty unless an implementation overrides it.
 */
package com.ixsarex.services.spi.data;

import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;
import java.util.Optional;

public interface StateMutator {
    enum MutationType {INSERT, UPDATE, DELETE, REPLACE, UPSERT}

    int RECOMMENDED_DATA_SIZE = 100;

    Collection<EntityData> data();

    MutationType mutationType();

    default Optional<Condition> condition() {
        return Optional.empty();
    }

    Entity entity();
}
