/*
 * Test helper that searches a captured list of state mutators and asserts on the mutators or on
 * the data records they carry. Every lookup runs the same pipeline: an optional entity filter
 * matched by entity name, then a mutator matcher, then the data records of each remaining mutator
 * flattened into one stream, then a data matcher. Single-result lookups fail the test unless
 * exactly one record remains. The model handler resolves a class to its entity metadata and
 * converts records to entity objects and back, so the expected and found values are compared in
 * record form.
 */
package com.ixsarex.services.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.test.matchers.BasicStateMutatorsMatcher;
import com.ixsarex.services.common.test.matchers.EntityDataMatcher;
import com.ixsarex.services.common.test.matchers.StateMutatorsMatcher;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Assertions;

public class AdditionalMutatorChecks {

  private final EntityModelHandler entityModelHandler;
  /**
   * Kept as the caller's list rather than a copy, so every check streams its current contents.
   */
  private final List<StateMutator> mutators;

  public AdditionalMutatorChecks(EntityModelHandler entityModelHandler, List<StateMutator> mutators) {
    this.entityModelHandler = entityModelHandler;
    this.mutators = mutators;
  }

  public void assertMutatorsCount(StateMutatorsMatcher mutatorsMatcher, long expectedCount) {
    assertMutatorsCount(null, mutatorsMatcher, expectedCount);
  }

  /**
   * A null entity class turns the entity filter off. This counts mutators, not their data records.
   */
  public void assertMutatorsCount(@Nullable Class<?> matchEntity, StateMutatorsMatcher mutatorsMatcher, long expectedCount) {
    assertEquals(expectedCount, mutators.stream()
        .filter(mutator -> filterMutatorByEntity(matchEntity, mutator))
        .filter(mutatorsMatcher::checkMatch)
        .count());
  }

  public void assertMutatorsDataCount(StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher, long expectedCount) {
    assertMutatorsDataCount(null, mutatorsMatcher, dataMatcher, expectedCount);
  }

  /**
   * Counts data records rather than mutators, so one matching mutator holding three matching
   * records adds 3 to the count.
   */
  public void assertMutatorsDataCount(@Nullable Class<?> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher, long expectedCount) {
    assertEquals(expectedCount, findEntityData(matchEntity, mutatorsMatcher, dataMatcher).count());
  }

  public <E> E findEntity(Class<E> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher) {
    return entityModelHandler.convertToEntity(matchEntity, findSingleEntityData(matchEntity, mutatorsMatcher, dataMatcher));
  }

  public <E> List<E> findEntities(Class<E> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher) {
    return findEntityData(matchEntity, mutatorsMatcher, dataMatcher)
        .map(entityData -> entityModelHandler.convertToEntity(matchEntity, entityData))
        .collect(Collectors.toList());
  }

  /**
   * Only keys present in the found record are compared, each against the same key in the converted
   * expected entity. A key that exists only on the expected side is never checked, and a found key
   * missing from it is compared against null.
   */
  public <E> void assertEntityData(Class<E> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher, E expectedEntity) {
    EntityData entityData = findSingleEntityData(matchEntity, mutatorsMatcher, dataMatcher);
    List<EntityData> expectedEntityData = entityModelHandler.convertToEntityData(matchEntity, Collections.singletonList(expectedEntity));
    for (Map.Entry<String, Object> dataEntry : entityData.values().entrySet()) {
      Assertions.assertEquals(
          expectedEntityData.get(0).values().get(dataEntry.getKey()),
          dataEntry.getValue(),
          "Attribute '" + dataEntry.getKey() + "' not matched.");
    }
  }

  /**
   * A "delete all" mutator here is a DELETE mutator with empty data and an empty condition. For
   * entities A, B and C where only A and C have one, the failure message reads "No delete all
   * mutator found for [B]".
   */
  public void assertAllDeleteMutatorsExist() {
    BasicStateMutatorsMatcher mutatorsMatcher = new BasicStateMutatorsMatcher()
        .matchType(StateMutator.MutationType.DELETE)
        .matchEmptyData();
    Set<String> deletedEntityNames = mutators.stream()
        .filter(mutatorsMatcher::checkMatch)
        .filter(mutator -> mutator.condition().isEmpty())
        .map(StateMutator::entity)
        .map(Entity::name)
        .collect(Collectors.toSet());
    List<Entity> entitiesWithoutDeleteMutators = entityModelHandler.getAllEntities().stream()
        .filter(entity -> !deletedEntityNames.contains(entity.name()))
        .collect(Collectors.toList());
    Assertions.assertEquals(
        entitiesWithoutDeleteMutators.size(),
        0,
        String.format("No delete all mutator found for %s", entitiesWithoutDeleteMutators.stream().map(Entity::name).collect(Collectors.joining(", ", "[", "]"))));
  }


  /**
   * Streams are built lazily on each call, so the count and list helpers each walk the mutator
   * list again.
   */
  private Stream<EntityData> findEntityData(Class<?> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher) {
    return mutators.stream()
        .filter(mutator -> filterMutatorByEntity(matchEntity, mutator))
        .filter(mutatorsMatcher::checkMatch)
        .flatMap(mutator -> mutator.data().stream())
        .filter(dataMatcher::checkMatch);
  }

  /**
   * JUnit's fail throws, so get(0) runs only when exactly one record matched.
   */
  private <E> EntityData findSingleEntityData(Class<E> matchEntity, StateMutatorsMatcher mutatorsMatcher, EntityDataMatcher dataMatcher) {
    List<EntityData> matchedData = findEntityData(matchEntity, mutatorsMatcher, dataMatcher).collect(Collectors.toList());
    if (matchedData.size() > 1) {
      fail("More then one entity matched.");
    } else if (matchedData.isEmpty()) {
      fail("No entities matched.");
    }
    return matchedData.get(0);
  }

  /**
   * Matching uses the entity name that the handler resolves for the class, not class identity.
   */
  private boolean filterMutatorByEntity(@Nullable Class<?> matchEntity, StateMutator mutator) {
    return matchEntity == null || mutator.entity().name().equals(entityModelHandler.getEntity(matchEntity).name());
  }
}
