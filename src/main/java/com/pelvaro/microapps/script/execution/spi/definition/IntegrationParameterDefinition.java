/*
 * Parameter definition for integration-level parameters, adding a label, a description and a
 * secret flag.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

public interface IntegrationParameterDefinition extends ParameterDefinition {

    String getLabel();
    String getDescription();
    boolean isSecret();
}
