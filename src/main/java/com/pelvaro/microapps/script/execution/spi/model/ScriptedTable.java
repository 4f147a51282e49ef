/*
 * Mutable table with a name and columns kept in insertion order. addColumn rejects a column whose
 * name is already present before appending it, and returns this for chaining. getColumns gives an
 * unmodifiable view, and getColumn finds a column by exact name.
 */
package com.pelvaro.microapps.script.execution.spi.model;

import com.pelvaro.microapps.script.execution.spi.definition.model.TableDefinition;
import com.pelvaro.microapps.script.execution.validation.Identifiable;
import com.pelvaro.microapps.script.execution.validation.UniqueValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptedTable implements TableDefinition, Identifiable {

    private String name;
    private final List<ScriptedColumn> columns = new ArrayList<>();

    public ScriptedTable addColumn(ScriptedColumn column) {
        // The check runs before the add, so if validateOrThrow throws, the column is not stored.
        new UniqueValueValidator<>(columns, ScriptedColumn::getName).validateOrThrow("column name", column.getName());
        this.columns.add(column);
        return this;
    }

    @Override
    public List<ScriptedColumn> getColumns() {
        // Explicit, so Lombok generates no getter for this field; the view shows later additions
        // but cannot be changed.
        return Collections.unmodifiableList(columns);
    }

    public Optional<ScriptedColumn> getColumn(String columnName) {
        // Returns the first column whose name equals the argument, or an empty Optional.
        return columns.stream().filter(column -> column.getName().equals(columnName)).findFirst();
    }

    @Override
    public String getIdentifierValue() {
        return name;
    }
}
