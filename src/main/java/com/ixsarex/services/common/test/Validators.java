/*
 * Ready-made Validator constants used by MutatorDataValidator. Each relies on JUnit assertions, so
 * a failed check throws an AssertionError subtype. All except EQUAL_TO_EXPECTED and DATE_EQUALS
 * ignore the expected value.
 */
package com.ixsarex.services.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Validators {

  private Validators() {
  }

  public static final Validator EQUAL_TO_EXPECTED = org.junit.jupiter.api.Assertions::assertEquals;

  /**
   * The value must be a Date within one second of the current time in either direction, so one
   * 1500 ms old fails. A non-Date value throws ClassCastException instead of failing an assertion.
   */
  public static final Validator DATE_IS_NOW = (expected, value) -> {
    assertNotNull(value);
    long timeNow = new Date().getTime();
    long time = ((Date) value).getTime();
    assertTrue(Math.abs(time - timeNow) < 1000);
  };
  /**
   * A new formatter is built on each call, and formatting uses the JVM's default time zone, which
   * can change the resulting day near midnight.
   */
  public static final Validator DATE_EQUALS = (expected, value) -> {
    assertNotNull(value);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    String dateStr = dateFormat.format(((Date) value));
    assertEquals(expected, dateStr);
  };
  public static final Validator NOT_NULL = (expected, value) -> assertNotNull(value);
  public static final Validator IS_NULL = (expected, value) -> assertNull(value);
}
