/*
 * Checks one integration parameter definition against the list it was built with: its name goes
 * through a uniqueness check, and its type must not be FILES.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ParameterDefinition;

import java.util.List;

public class IntegrationParameterValidator implements Validator<IntegrationParameterDefinition> {

    private final UniqueValueValidator<String> nameValidator;

    public IntegrationParameterValidator(List<IntegrationParameterDefinition> integrationParameters) {
        // The whole list and a name extractor are handed to UniqueValueValidator, which is later
        // consulted for each parameter's name.
        this.nameValidator = new UniqueValueValidator<>(integrationParameters, ParameterDefinition::getName);
    }

    @Override
    public void validateOrThrow(String identifier, IntegrationParameterDefinition integrationParameter) {
        // Errors from this check are reported under the fixed label "name", not under the
        // identifier passed in.
        nameValidator.validateOrThrow("name", integrationParameter.getName());

        // FILES is checked after the name, so a name error is reported first.
        if (integrationParameter.getType() == DataTypeDefinition.FILES) {
            throw new IllegalArgumentException("The FILES type is unsupported for integration parameters.");
        }
    }
}
