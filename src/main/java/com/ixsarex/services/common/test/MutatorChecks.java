/*
 * Static assertions that a mutator collection holds mutators of a given mutation type for a given
 * entity, matched by entity name. They can also check that at least one data record of those
 * mutators passes a MutatorDataValidator. Each Iterable overload copies its input into a list and
 * delegates to the List version, and the insert and update variants only fix the mutation type
 * before calling the general check.
 */
package com.ixsarex.services.common.test;

import com.google.common.collect.Lists;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.model.Entity;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class MutatorChecks {

  private MutatorChecks() {
  }

  /**
   * Returns only the first of possibly several matches, and fails the same way as
   * checkMutatorsExist when there are none.
   */
  @Deprecated
  public static StateMutator checkMutatorExists(List<StateMutator> mutators, StateMutator.MutationType mutationType, Entity entity) {
    return checkMutatorsExist(mutators, mutationType, entity).get(0);
  }

  /**
   * Never returns an empty list: no match throws AssertionError. Names are compared with
   * Objects.equals, so two null names count as equal.
   */
  public static List<StateMutator> checkMutatorsExist(Iterable<StateMutator> mutators, StateMutator.MutationType mutationType, Entity entity) {
    List<StateMutator> matchingMutators = Lists.newArrayList(mutators).stream()
        .filter(m -> m.mutationType() == mutationType && Objects.equals(m.entity().name(), entity.name()))
        .collect(Collectors.toList());

    if (matchingMutators.isEmpty()) {
      throw new AssertionError("No state mutators found matching specified criteria");
    }

    return matchingMutators;
  }

  /**
   * Guava's copy turns any Iterable into a list. A caller passing a List reaches the List overload
   * directly through overload resolution.
   */
  public static void checkInsertMutatorExistAndValidateData(Iterable<StateMutator> mutators, MutatorDataValidator dataValidator) {
    checkInsertMutatorExistAndValidateData(Lists.newArrayList(mutators), dataValidator);
  }

  public static void checkInsertMutatorExistAndValidateData(List<StateMutator> mutators, MutatorDataValidator dataValidator) {
    checkMutatorExistAndValidateData(mutators, StateMutator.MutationType.INSERT, dataValidator);
  }

  public static void checkUpdateMutatorExistAndValidateData(Iterable<StateMutator> mutators, MutatorDataValidator dataValidator) {
    checkUpdateMutatorExistAndValidateData(Lists.newArrayList(mutators), dataValidator);
  }

  public static void checkUpdateMutatorExistAndValidateData(List<StateMutator> mutators, MutatorDataValidator dataValidator) {
    checkMutatorExistAndValidateData(mutators, StateMutator.MutationType.UPDATE, dataValidator);
  }

  /**
   * The entity comes from the validator itself. Records from every matching mutator are pooled,
   * and the check passes if any single record satisfies all of the validator's checks.
   */
  public static void checkMutatorExistAndValidateData(List<StateMutator> mutators, StateMutator.MutationType mutationType,
      MutatorDataValidator dataValidator) {
    List<EntityData> entityData = checkMutatorsExist(mutators, mutationType, dataValidator.getEntity()).stream()
        .flatMap(stateMutator -> stateMutator.data().stream())
        .collect(Collectors.toList());
    dataValidator.validateAnyMatches(entityData);
  }


}
