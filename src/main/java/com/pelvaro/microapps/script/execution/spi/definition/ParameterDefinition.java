/*
 * Common parameter contract: name, data type, whether it is required, and a default value.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

public interface ParameterDefinition {
    String getName();

    DataTypeDefinition getType();

    boolean isRequired();
    Object getDefaultValue();
}
