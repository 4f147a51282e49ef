/*
 * Sort key on one attribute, whose direction is ascending unless an implementation overrides it.
 */
package com.ixsarex.services.spi.data;

public interface OrderBy {
    enum Direction {ASC, DESC}

    String attribute();

    default Direction direction() {
        return Direction.ASC;
    }

}
