/*
 * Sort key on one attribute, ascending unless a direction is passed to the constructor.
 */
package com.ixsarex.services.spi.data.impl;

import com.ixsarex.services.spi.data.OrderBy;

public class BasicOrderBy implements OrderBy {
    private String attributeName;
    private Direction direction = Direction.ASC;

    /**
     * A null direction is stored as given and returned by direction().
     */
    public BasicOrderBy(String attributeName, Direction direction) {
        this.attributeName = attributeName;
        this.direction = direction;
    }

    /**
     * Leaves the ASC set by the field initializer in place.
     */
    public BasicOrderBy(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public String attribute() {
        return attributeName;
    }

    @Override
    public Direction direction() {
        return direction;
    }
}
