/*
 * Decorates an existing condition with an AND or OR operator. The field, value, comparison
 * operator and nested condition are all read from the wrapped condition at call time, and only the
 * combining operator is held here. Instances come only from create, and or or, since the
 * constructor is private.
 */
package com.ixsarex.services.spi.data.impl;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.NestedCondition;

import java.util.Objects;

public class BasicNestedCondition implements NestedCondition {

    private final Condition condition;
    private final ConditionOperator conditionOperator;

    private BasicNestedCondition(ConditionOperator conditionOperator, Condition condition) {
        this.condition = condition;
        this.conditionOperator = conditionOperator;
    }

    public static NestedCondition create(ConditionOperator operator, Condition condition) {
        return new BasicNestedCondition(operator, condition);
    }

    /**
     * and(c) is the same as create(AND, c), and or(c) below is the same as create(OR, c).
     */
    public static NestedCondition and(Condition condition) {
        return new BasicNestedCondition(ConditionOperator.AND, condition);
    }

    public static NestedCondition or(Condition condition) {
        return new BasicNestedCondition(ConditionOperator.OR, condition);
    }

    @Override
    public NestedCondition.ConditionOperator operator() {
        return conditionOperator;
    }

    @Override
    public String field() {
        return condition.field();
    }

    @Override
    public Object value() {
        return condition.value();
    }

    /**
     * Returns the wrapped condition's nested link rather than this object, so wrapping does not
     * add a level to the chain.
     */
    @Override
    public NestedCondition nestedCondition() {
        return condition.nestedCondition();
    }

    @Override
    public Operator comparisonOperator() {
        return condition.comparisonOperator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BasicNestedCondition that = (BasicNestedCondition) o;
        // Equal only when both wrap equal conditions and share the same combining operator.
        return Objects.equals(condition, that.condition) &&
                conditionOperator == that.conditionOperator;
    }

    @Override
    public int hashCode() {
        return Objects.hash(condition, conditionOperator);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("condition", condition)
                .add("conditionOperator", conditionOperator)
                .toString();
    }
}
