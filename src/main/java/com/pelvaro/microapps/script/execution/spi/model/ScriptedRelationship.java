/*
 * Mutable relationship from a primary table to a foreign table, linked through an ordered list of
 * column pairs. Lombok provides chained setters, and the name is its identifier value.
 */
package com.pelvaro.microapps.script.execution.spi.model;

import com.pelvaro.microapps.script.execution.validation.Identifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptedRelationship implements Identifiable {

    private String name;
    private ScriptedTable primaryTable;
    private ScriptedTable foreignTable;
    /**
     * Changed only through addColumnPair, which does no duplicate check.
     */
    private final List<ScriptedColumnPair> columnPairs = new ArrayList<>();

    public ScriptedRelationship addColumnPair(ScriptedColumnPair columnPair) {
        this.columnPairs.add(columnPair);
        return this;
    }

    /**
     * Explicit, so Lombok does not generate this getter, and callers get an unmodifiable view.
     */
    public List<ScriptedColumnPair> getColumnPairs() {
        return Collections.unmodifiableList(columnPairs);
    }

    @Override
    public String getIdentifierValue() {
        return name;
    }
}
