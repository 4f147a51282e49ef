/*
 * Describes a query: the target entity, the attributes to return, the conditions, the ordering and
 * a row limit.
 */
package com.ixsarex.services.spi.data;

import java.util.List;

public interface DataFilter {
    String entity();

    List<String> resultAttributes();

    List<Condition> conditions();

    List<OrderBy> orderBy();

    int limit();
}
