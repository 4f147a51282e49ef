/*
 * Read-only view of a data model, exposing only its tables.
 */
package com.pelvaro.microapps.script.execution.spi.definition.model;

import java.util.List;

public interface ModelDefinition {
    List<? extends TableDefinition> getTables();
}
