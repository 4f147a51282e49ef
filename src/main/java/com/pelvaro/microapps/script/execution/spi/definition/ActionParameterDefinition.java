/*
 * Subtype of ParameterDefinition for action parameters; it adds no members.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

public interface ActionParameterDefinition extends ParameterDefinition {
}
