/*
 * Describes a script action: its name, its typed parameters and where its function sits in the
 * script source.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

import java.util.List;

public interface ActionDefinition {
    String getName();
    List<ActionParameterDefinition> getParameters();
    ScriptSourceFunctionLocation getScriptSourceFunctionLocation();
}
