/*
 * Holds an immutable set of static lists and turns them into entity definitions and reactive state
 * mutators. It produces one delete-all mutator per list's entity and one insert mutator per list,
 * carrying that list's current rows. Lookups by name scan the lists in the order given to the
 * constructor.
 */
package com.ixsarex.services.common.model.staticlist;

import com.google.common.collect.ImmutableList;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.impl.BasicStateMutator;
import com.ixsarex.services.spi.model.Entity;

import java.util.List;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;

public class StaticEntityHandler {
    private final List<StaticListEntity> staticEntityList;

    public StaticEntityHandler(StaticListEntity... staticEntities) {
        this.staticEntityList = ImmutableList.copyOf(staticEntities);
    }

    public List<Entity> getAllEntities() {
        return staticEntityList.stream().map(StaticListEntity::getEntityDefinition).collect(Collectors.toList());
    }

    public StaticListEntity getByName(String name) {
        // Returns the first list whose name matches exactly, or null when none does; with
        // duplicate names, the earliest wins.
        return staticEntityList.stream().filter(entity -> entity.getEntityName().equals(name)).findFirst().orElse(null);
    }

    public Flux<StateMutator> getDeleteAllMutators() {
        return Flux.fromIterable(getAllEntities()).map(BasicStateMutator::forDeleteAll);
    }

    public Flux<StateMutator> getInsertMutators() {
        return Flux.fromIterable(staticEntityList).map(staticListEntity ->
                BasicStateMutator.forInsert(staticListEntity.getEntityDefinition(), staticListEntity.createEntityData()));
    }
}
