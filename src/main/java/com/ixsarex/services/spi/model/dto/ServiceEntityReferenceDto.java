/*
 * Carries an entity reference, made of a target entity name, a target attribute and an optional
 * reference group, as a mutable object whose setters return the same instance so calls can be
 * chained or bound from JSON. The three interface accessors and the get-prefixed getters read the
 * same fields, and copyOf turns any other EntityReference into this form. Equality and hashing use
 * all three fields, so two copies of the same reference compare equal.
 */
package com.ixsarex.services.spi.model.dto;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.model.EntityReference;

import java.util.Objects;

public class ServiceEntityReferenceDto implements EntityReference {
  private String targetEntityName;
  private String targetEntityAttribute;
  private String referenceGroup;


  @Override
  public String targetEntityName() {
    return targetEntityName;
  }

  @Override
  public String targetEntityAttribute() {
    return targetEntityAttribute;
  }

  @Override
  public String referenceGroup() {
    return referenceGroup;
  }

  public ServiceEntityReferenceDto setTargetEntityName(String targetEntityName) {
    this.targetEntityName = targetEntityName;
    return this;
  }

  public ServiceEntityReferenceDto setTargetEntityAttribute(String targetEntityAttribute) {
    this.targetEntityAttribute = targetEntityAttribute;
    return this;
  }

  public String getTargetEntityName() {
    return targetEntityName;
  }

  public String getTargetEntityAttribute() {
    return targetEntityAttribute;
  }

  public String getReferenceGroup() {
    return referenceGroup;
  }

  public ServiceEntityReferenceDto setReferenceGroup(String referenceGroup) {
    this.referenceGroup = referenceGroup;
    return this;
  }

  /**
   * Accepts a "nillable" property during JSON binding but stores nothing, so the value is dropped
   * and the method only returns this instance.
   */
  @JsonSetter("nillable")
  public ServiceEntityReferenceDto setNillable(boolean nillable) {
    return this;
  }

  /**
   * Reads the three values through the interface accessors, so it works for any implementation; a
   * null reference throws NullPointerException on the first accessor call.
   */
  public static ServiceEntityReferenceDto copyOf(EntityReference reference) {
    ServiceEntityReferenceDto result = new ServiceEntityReferenceDto();
    result.targetEntityName = reference.targetEntityName();
    result.targetEntityAttribute = reference.targetEntityAttribute();
    result.referenceGroup = reference.referenceGroup();

    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals a plain instance, even
    // when all three fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceEntityReferenceDto that = (ServiceEntityReferenceDto) o;
    return Objects.equals(targetEntityName, that.targetEntityName) &&
        Objects.equals(targetEntityAttribute, that.targetEntityAttribute) &&
        Objects.equals(referenceGroup, that.referenceGroup);
  }

  @Override
  public int hashCode() {
    return Objects.hash(targetEntityName, targetEntityAttribute, referenceGroup);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("targetEntityName", targetEntityName)
        .add("targetEntityAttribute", targetEntityAttribute)
        .add("referenceGroup", referenceGroup)
        .toString();
  }
}
