package com.pelvaro.microapps.script.execution.spi.model;

import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.model.ColumnDefinition;
import com.pelvaro.microapps.script.execution.validation.Identifiable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptedColumn implements ColumnDefinition, Identifiable {

    private String name;
    private DataTypeDefinition type;
    /**
     * Also makes the column mandatory; see isMandatory.
     */
    private boolean primaryKey;
    /**
     * Maximum length of a STRING column, null when not set (unbounded).
     */
    private Integer length;

    /**
     * A primary key column must have a value.
     */
    @Override
    public boolean isMandatory() {
        return primaryKey;
    }

    /**
     * The name identifies the column, the same value that addColumn keeps unique within a table.
     */
    @Override
    public String getIdentifierValue() {
        return name;
    }
}
