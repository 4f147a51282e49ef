/*
 * A condition that compares one field to a value with an operator and can link one nested
 * condition. Its fields are set only by the static factories, since the constructor is private and
 * there are no setters. Factories without an operator argument use EQ, and the plain instance
 * factories leave the nested condition null. Equality and hashing cover all four fields, so two
 * conditions whose nested chains are equal are themselves equal.
 */
package com.ixsarex.services.spi.data.impl;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.NestedCondition;

import java.util.Objects;

import javax.annotation.Nullable;

public class BasicCondition implements Condition {
    private String field;

    private Operator operator;

    private Object value;

    private NestedCondition nestedCondition;

    /**
     * Private, so every instance comes from a factory, which fills the fields directly.
     */
    private BasicCondition() {
    }

    /**
     * Shorthand for the four-argument form with Operator.EQ; for example, withNestedCondition("a",
     * 5, n) compares a EQ 5 and links n.
     */
    public static BasicCondition withNestedCondition(String field, @Nullable Object value, @Nullable NestedCondition nestedCondition) {
        return withNestedCondition(field, Operator.EQ, value, nestedCondition);
    }

    public static BasicCondition withNestedCondition(String field, Operator operator, @Nullable Object value, @Nullable NestedCondition nestedCondition) {
        BasicCondition result = new BasicCondition();
        result.field = field;
        result.operator = operator;
        result.value = value;
        result.nestedCondition = nestedCondition;
        return result;
    }

    /**
     * Equality form: instance("status", "open") yields field status, operator EQ, value open and
     * no nested condition.
     */
    public static BasicCondition instance(String field, @Nullable Object value) {
        return instance(field, Operator.EQ, value);
    }

    public static BasicCondition instance(String field, Operator operator, @Nullable Object value) {
        BasicCondition result = new BasicCondition();
        result.field = field;
        result.operator = operator;
        result.value = value;
        return result;
    }

    @Override
    public String field() {
        return field;
    }

    @Override
    public Operator comparisonOperator() {
        return operator;
    }

    @Nullable
    @Override
    public Object value() {
        return value;
    }

    @Nullable
    @Override
    public NestedCondition nestedCondition() {
        return nestedCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // BasicCondition, even when all its fields match.
        if (o == null || getClass() != o.getClass()) return false;
        BasicCondition that = (BasicCondition) o;
        return Objects.equals(field, that.field) &&
                Objects.equals(operator, that.operator) &&
                Objects.equals(value, that.value) &&
                Objects.equals(nestedCondition, that.nestedCondition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, operator, value, nestedCondition);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("field", field)
                .add("operator", operator)
                .add("value", value)
                .add("nestedCondition", nestedCondition)
                .toString();
    }
}
