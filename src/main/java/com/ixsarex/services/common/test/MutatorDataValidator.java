/*
 * Collects per-attribute expectations for one entity and checks data records against them. Each
 * add method stores an expected value and a Validator under the attribute name, and string
 * overloads first resolve the name against the entity's attributes. A record is checked by entity
 * name, then optionally by value count, then by every stored attribute. validateAllMatch requires
 * every record to pass, while validateAnyMatches needs just one.
 */
package com.ixsarex.services.common.test;

import static com.ixsarex.services.common.test.Validators.DATE_EQUALS;
import static com.ixsarex.services.common.test.Validators.DATE_IS_NOW;
import static com.ixsarex.services.common.test.Validators.EQUAL_TO_EXPECTED;
import static com.ixsarex.services.common.test.Validators.IS_NULL;
import static com.ixsarex.services.common.test.Validators.NOT_NULL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class MutatorDataValidator {

  /**
   * Both maps are written only together in addCheck, so every key here has a validator;
   * internalValidate relies on that when it looks one up.
   */
  private final Map<String, Object> expectedValues = new HashMap<>();
  private final Map<String, Validator> validators = new HashMap<>();
  private final Entity entity;
  private boolean attributeAndValueCountMustMatch = false;

  public MutatorDataValidator(Entity entity) {
    this.entity = entity;
  }

  public MutatorDataValidator addEqualsCheck(Attribute atr, Object value) {
    return addCheck(atr, value, EQUAL_TO_EXPECTED);
  }

  public MutatorDataValidator addNotNullCheck(Attribute atr) {
    return addCheck(atr, null, NOT_NULL);
  }

  public MutatorDataValidator addDateIsNowCheck(Attribute atr) {
    return addCheck(atr, null, DATE_IS_NOW);
  }

  public MutatorDataValidator addIsNullCheck(Attribute atr) {
    return addCheck(atr, null, IS_NULL);
  }

  /**
   * The String overloads fail with AssertionError when the entity has no attribute of that name.
   */
  public MutatorDataValidator addEqualsCheck(String atr, Object value) {
    addCheck(getAttribute(atr), value, EQUAL_TO_EXPECTED);
    return this;
  }

  public MutatorDataValidator addNotNullCheck(String atr) {
    addCheck(getAttribute(atr), null, NOT_NULL);
    return this;
  }

  public MutatorDataValidator addDateIsNowCheck(String atr) {
    addCheck(getAttribute(atr), null, DATE_IS_NOW);
    return this;
  }

  /**
   * The expected string is compared with the actual Date formatted as yyyy-MM-dd.
   */
  public MutatorDataValidator addDateEquals(String atr, String dateStr) {
    addCheck(getAttribute(atr), dateStr, DATE_EQUALS);
    return this;
  }

  public MutatorDataValidator addAttributeAndValueCountMustMatchCheck() {
    this.attributeAndValueCountMustMatch = true;
    return this;
  }

  /**
   * Adding a check for an attribute that already has one replaces both its value and its
   * validator, so the last call wins.
   */
  protected MutatorDataValidator addCheck(Attribute atr, @Nullable Object value, Validator validator) {
    expectedValues.put(atr.name(), value);
    validators.put(atr.name(), validator);

    return this;
  }

  /**
   * Uses containsKey, so an attribute whose equals check expects null still counts as covered.
   * Because later adds replace entries, a specific check added afterwards still overrides the null
   * check.
   */
  public MutatorDataValidator addIsNullCheckForRemainingAttributes() {
    this.entity.attributes().forEach(attr -> {
      if (!expectedValues.containsKey(attr.name())) {
        this.addIsNullCheck(attr);
      }
    });
    return this;
  }

  public Entity getEntity() {
    return entity;
  }

  @Deprecated
  public void validate(Collection<EntityData> entityData) {
    validateAllMatch(entityData);
  }

  public void validateAllMatch(Collection<EntityData> entityData) {
    entityData.forEach(this::internalValidate);
  }

  /**
   * The AssertionError from each failing record is swallowed and the first passing record returns.
   * An empty collection or all failures end in a single generic AssertionError. Errors that are
   * not AssertionError, such as a ClassCastException from a date validator, are not caught.
   */
  public void validateAnyMatches(Collection<EntityData> entityData) {
    for (EntityData ed : entityData) {
      try {
        internalValidate(ed);
        return;
      } catch (AssertionError ignored) {
      }
    }
    throw new AssertionError("No entity data found matching specified criteria");

  }

  /**
   * The count rule compares the number of checked attributes with the number of values in the
   * record: 3 checks against a record holding 4 values fails. A checked attribute that is absent
   * from the record is passed to its validator as null, so IS_NULL accepts a missing key.
   */
  private void internalValidate(EntityData entityData) {
    assertEquals(entity.name(), entityData.name(), "Entity name must match");

    if (attributeAndValueCountMustMatch) {
      assertEquals(expectedValues.size(), entityData.values().size(), "Number of attributes must match number of values");
    }

    expectedValues.forEach((name, expectedValue) -> {
      Object value = entityData.values().get(name);
      validators.get(name).validate(expectedValue, value);
    });
  }

  /**
   * An exact, case-sensitive name search returning the first attribute that matches.
   */
  public Attribute getAttribute(String name) {
    return entity.attributes().stream()
        .filter(at -> at.name().equals(name))
        .findFirst()
        .orElseThrow(() -> new AssertionError("Attribute " + name + " not found in entity " + entity.name()));
  }
}
