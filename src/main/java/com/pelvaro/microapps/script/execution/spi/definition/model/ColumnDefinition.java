/*
 * Read-only view of a table column: its name, data type, primary-key flag and mandatory flag.
 */
package com.pelvaro.microapps.script.execution.spi.definition.model;

import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;

public interface ColumnDefinition {
    String getName();

    DataTypeDefinition getType();

    boolean isPrimaryKey();

    boolean isMandatory();
}
