/*
 * Read-only view of a table: its name, its columns, and the columns marked as primary key.
 */
package com.pelvaro.microapps.script.execution.spi.definition.model;

import java.util.List;
import java.util.stream.Collectors;

public interface TableDefinition {
    String getName();

    List<? extends ColumnDefinition> getColumns();

    /**
     * Keeps column order, and gives an empty list when no column is a primary key.
     */
    default List<ColumnDefinition> getPrimaryColumns() {
        return getColumns().stream()
                .filter(ColumnDefinition::isPrimaryKey)
                .collect(Collectors.<ColumnDefinition>toList());
    }
}
