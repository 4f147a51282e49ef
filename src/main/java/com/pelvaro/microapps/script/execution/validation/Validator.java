/*
 * A check on one named value that reports failure by throwing; andThen chains two checks on the
 * same identifier and value, and the second runs only if the first did not throw.
 */
package com.pelvaro.microapps.script.execution.validation;

import java.util.Objects;

@FunctionalInterface
public interface Validator<VALUE> {
  void validateOrThrow(String identifier, VALUE value);

  default Validator<VALUE> andThen(Validator<? super VALUE> after) {
    Objects.requireNonNull(after);
    return (String identifier, VALUE value) -> {
      this.validateOrThrow(identifier, value);
      after.validateOrThrow(identifier, value);
    };
  }
}
