package com.pelvaro.microapps.script.execution.spi.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A column of the primary table and the column of the foreign table that refers to it.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptedColumnPair {

    /**
     * Either column may be null until set. Nothing here checks that the columns belong to the
     * tables of the relationship.
     */
    private ScriptedColumn primaryColumn;
    private ScriptedColumn foreignColumn;
}
