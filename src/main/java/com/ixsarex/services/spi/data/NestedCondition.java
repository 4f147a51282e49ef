/*
 * A condition that also carries an AND or OR combining operator.
 */
package com.ixsarex.services.spi.data;

public interface NestedCondition extends Condition {
    enum ConditionOperator {AND, OR}

    ConditionOperator operator();
}
