/*
 * Describes one filter comparison: a field, one of six operators, an optional value and an
 * optional nested condition.
 */
package com.ixsarex.services.spi.data;

import javax.annotation.Nullable;

public interface Condition {
    enum Operator {EQ, NE, LT, LE, GT, GE}

    String field();

    Operator comparisonOperator();

    @Nullable
    Object value();

    @Nullable
    NestedCondition nestedCondition();
}
