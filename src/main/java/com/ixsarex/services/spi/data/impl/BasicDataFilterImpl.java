/*
 * A mutable builder and a DataFilter in one object. The add and set methods append to internal
 * lists and return this, so calls can be chained, and the interface accessors hand out those same
 * lists. Entries keep their insertion order and duplicates are kept, so the order of addCondition
 * and addOrderBy calls is the order that any reader of the filter sees.
 */
package com.ixsarex.services.spi.data.impl;

import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.DataFilter;
import com.ixsarex.services.spi.data.OrderBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicDataFilterImpl implements DataFilter {
    private final String entityName;

    private final List<String> resultAttributes = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<OrderBy> orderBy = new ArrayList<>();

    /**
     * Stays 0 unless setLimit is called; no value is checked, so a negative limit passes through
     * as given.
     */
    private int limit = 0;


    public BasicDataFilterImpl(String entityName) {
        this.entityName = entityName;
    }

    public BasicDataFilterImpl addResultAttribute(String attributeName) {
        resultAttributes.add(attributeName);
        return this;
    }

    public BasicDataFilterImpl addResultAttributes(Collection<String> attributeNames) {
        resultAttributes.addAll(attributeNames);
        return this;
    }

    /**
     * The two-argument form builds an EQ condition; for example, addCondition("age", 30) adds age
     * EQ 30.
     */
    public BasicDataFilterImpl addCondition(String attributeName, Object value) {
        conditions.add(BasicCondition.instance(attributeName, value));
        return this;
    }

    public BasicDataFilterImpl addCondition(String attributeName, Condition.Operator operator, Object value) {
        conditions.add(BasicCondition.instance(attributeName, operator, value));
        return this;
    }

    /**
     * The given conditions are appended by reference after any conditions already added.
     */
    public BasicDataFilterImpl addConditions(List<Condition> conditions) {
        this.conditions.addAll(conditions);
        return this;
    }

    public BasicDataFilterImpl addOrderBy(String attributeName) {
        orderBy.add(new BasicOrderBy(attributeName));
        return this;
    }

    public BasicDataFilterImpl addOrderBy(String attributeName, OrderBy.Direction direction) {
        orderBy.add(new BasicOrderBy(attributeName, direction));
        return this;
    }

    public BasicDataFilterImpl addAllOrderBy(Collection<OrderBy> orderBy) {
        this.orderBy.addAll(orderBy);
        return this;
    }

    /**
     * Overwrites any earlier limit, so the last call wins.
     */
    public BasicDataFilterImpl setLimit(int limit) {
        this.limit = limit;
        return this;
    }


    @Override
    public String entity() {
        return entityName;
    }

    /**
     * Returns the live list, so later add calls and any edits a caller makes through this list
     * both show through; the other list accessors behave the same way.
     */
    @Override
    public List<String> resultAttributes() {
        return resultAttributes;
    }

    @Override
    public List<Condition> conditions() {
        return conditions;
    }

    @Override
    public List<OrderBy> orderBy() {
        return orderBy;
    }

    @Override
    public int limit() {
        return this.limit;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("entityName", entityName)
                .append("resultAttributes", resultAttributes)
                .append("conditions", conditions)
                .append("orderBy", orderBy)
                .append("limit", limit)
                .toString();
    }
}
