/*
 * Functional contract for one attribute check, taking an expected value and an actual value.
 */
package com.ixsarex.services.common.test;

@FunctionalInterface
public interface Validator {

  void validate(Object expected, Object value);
}
