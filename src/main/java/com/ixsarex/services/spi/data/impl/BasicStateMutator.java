/*
 * Builds StateMutator values through static factories over a private constructor; each factory
 * sets the entity, a mutation type and some mix of records and condition. Data defaults to an
 * empty list and the condition to null, so a factory that skips either leaves it empty, and
 * condition() turns the null into Optional.empty(). Factories that take a collection copy it into
 * a new LinkedList, and data() returns a read-only view, so neither later edits by the caller nor
 * readers can change the stored records.
 */
package com.ixsarex.services.spi.data.impl;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;

public class BasicStateMutator implements StateMutator {
    /**
     * Starts empty, so data() does not return null for condition-only mutators such as
     * forDeleteAll.
     */
    private Collection<EntityData> data = Collections.emptyList();
    private MutationType mutationType;
    private Entity entity;
    private Condition condition;


    private BasicStateMutator() {
    }

    /**
     * DELETE with neither records nor a condition.
     */
    public static BasicStateMutator forDeleteAll(Entity entity) {
        BasicStateMutator mutator = new BasicStateMutator();
        mutator.entity = entity;
        mutator.mutationType = MutationType.DELETE;
        return mutator;
    }

    /**
     * DELETE limited by a condition; the record list stays empty.
     */
    public static BasicStateMutator forDelete(Entity entity, Condition condition) {
        BasicStateMutator mutator = new BasicStateMutator();
        mutator.entity = entity;
        mutator.mutationType = MutationType.DELETE;
        mutator.condition = condition;
        return mutator;
    }

    public static BasicStateMutator forDelete(Entity entity, Collection<EntityData> data) {
        return create(MutationType.DELETE, entity, data);
    }

    public static BasicStateMutator forUpdate(Entity entity, Collection<EntityData> data) {
        return create(MutationType.UPDATE, entity, data);
    }

    public static BasicStateMutator forReplace(Entity entity, Collection<EntityData> data) {
        return create(MutationType.REPLACE, entity, data);
    }

    public static BasicStateMutator forUpdateOrInsert(Entity entity, Collection<EntityData> data) {
        return create(MutationType.UPSERT, entity, data);
    }

    /**
     * Holds exactly one UPDATE record alongside a condition, in an immutable singleton list that
     * is stored without copying.
     */
    public static BasicStateMutator forUpdateAll(Entity entity, EntityData updateData, Condition condition) {
        BasicStateMutator mutator = new BasicStateMutator();
        mutator.entity = entity;
        mutator.mutationType = MutationType.UPDATE;
        mutator.data = Collections.singletonList(updateData);
        mutator.condition = condition;
        return mutator;
    }

    public static BasicStateMutator forInsert(Entity entity, Collection<EntityData> data) {
        return create(MutationType.INSERT, entity, data);
    }

    /**
     * The general factory that the typed factories delegate to; it copies the data and leaves the
     * condition null. A null collection fails in the LinkedList constructor with a
     * NullPointerException.
     */
    public static BasicStateMutator create(MutationType mutationType, Entity entity, Collection<EntityData> data) {
        BasicStateMutator mutator = new BasicStateMutator();
        mutator.entity = entity;
        mutator.mutationType = mutationType;
        mutator.data = new LinkedList<>(data);
        return mutator;
    }

    public static BasicStateMutator create(MutationType mutationType, Entity entity, Collection<EntityData> data, Condition condition) {
        BasicStateMutator mutator = new BasicStateMutator();
        mutator.entity = entity;
        mutator.mutationType = mutationType;
        mutator.data = new LinkedList<>(data);
        mutator.condition = condition;
        return mutator;
    }


    @Override
    public Collection<EntityData> data() {
        // Read-only view over the stored list; adding or removing through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableCollection(data);
    }

    @Override
    public MutationType mutationType() {
        return mutationType;
    }

    @Override
    public Entity entity() {
        return entity;
    }


    @Override
    public Optional<Condition> condition() {
        return Optional.ofNullable(condition);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BasicStateMutator that = (BasicStateMutator) o;
        // Data is compared by List equality, so the same records in a different order make two
        // mutators unequal, while an emptyList and an empty LinkedList compare equal.
        return Objects.equals(data, that.data) &&
                mutationType == that.mutationType &&
                Objects.equals(entity, that.entity) &&
                Objects.equals(condition, that.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, mutationType, entity, condition);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("data", data)
                .add("mutationType", mutationType)
                .add("entity", entity)
                .add("condition", condition)
                .toString();
    }
}
