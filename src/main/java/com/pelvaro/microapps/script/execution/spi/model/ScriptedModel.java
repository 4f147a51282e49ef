/*
 * Mutable data model holding tables and relationships in insertion order. Each add method checks
 * that the name is unique before appending and returns this for chaining. The getters hand out
 * unmodifiable views of the two internal lists.
 */
package com.pelvaro.microapps.script.execution.spi.model;

import com.pelvaro.microapps.script.execution.spi.definition.model.ModelDefinition;
import com.pelvaro.microapps.script.execution.validation.UniqueValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * The data model of an integration: its tables and the relationships between them.
 */
@NoArgsConstructor
public class ScriptedModel implements ModelDefinition {

    private final List<ScriptedTable> tables = new ArrayList<>();
    private final List<ScriptedRelationship> relationships = new ArrayList<>();

    public ScriptedModel addTable(ScriptedTable table) {
        // The check runs before the add, so if validateOrThrow throws, the list stays unchanged.
        new UniqueValueValidator<>(tables, ScriptedTable::getName).validateOrThrow("table name", table.getName());
        this.tables.add(table);
        return this;
    }

    public ScriptedModel addRelationship(ScriptedRelationship relationship) {
        new UniqueValueValidator<>(relationships, ScriptedRelationship::getName)
                .validateOrThrow("relationship name", relationship.getName());
        this.relationships.add(relationship);
        return this;
    }

    /**
     * Matches the exact table name and returns the first hit, or an empty Optional when there is
     * none.
     */
    public Optional<ScriptedTable> getTable(String name) {
        return tables.stream().filter(table -> table.getName().equals(name)).findFirst();
    }

    @Override
    public List<ScriptedTable> getTables() {
        // The view follows later addTable calls but rejects changes made through it.
        return Collections.unmodifiableList(tables);
    }

    public List<ScriptedRelationship> getRelationships() {
        return Collections.unmodifiableList(relationships);
    }
}
