/*
 * Rejects values that are already taken by testing membership in a set copied from the given
 * collection at construction, so later changes to that collection are not seen.
 */
package com.pelvaro.microapps.script.execution.validation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

public class UniqueValueValidator<T> implements Validator<T> {

  private final Set<T> values;

  public UniqueValueValidator(Collection<T> values) {
    Validate.notNull(values,
        "The 'values' constructor arguments in UniqueValueValidator must not be null.");
    this.values = new HashSet<>(values);
  }

  public <R> UniqueValueValidator(Collection<R> collection, Function<R, T> getter) {
    Validate.notNull(collection,
        "The 'collection' constructor arguments in UniqueValueValidator must not be null.");
    this.values = collection.stream().map(getter).collect(Collectors.toSet());
  }

  @Override
  public void validateOrThrow(String identifier, T value) {
    // For example, with taken names {"a","b"}, validateOrThrow("name","a") throws "Value 'a' for
    // 'name' is already used.", while "c" passes.
    if (this.values.contains(value)) {
      throw new IllegalArgumentException(
          String.format("Value '%s' for '%s' is already used.", value, identifier));
    }
  }

}
