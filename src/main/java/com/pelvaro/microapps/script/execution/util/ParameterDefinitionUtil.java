/*
 * Checks a list of parameter definitions against supplied values and turns each into a script-side
 * value for one script context. For each definition it takes the supplied value or else the
 * definition's default, fails if a required parameter still has nothing, and converts what remains
 * through the definition's type. Parameters whose converted value is null are left out of the
 * returned map.
 */
package com.pelvaro.microapps.script.execution.util;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.spi.definition.ActionParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ParameterDefinition;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ParameterDefinitionUtil {

    /**
     * Each definition yields at most one entry keyed by its name; two definitions with the same
     * name make Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, Object> validateAndConvert(List<? extends ParameterDefinition> parameterDefinitions, ScriptContext context, Map<String, Object> parameterValues) {
        return parameterDefinitions.stream().map(scriptedParameter -> {
            Object value = convert(scriptedParameter, parameterValues.get(scriptedParameter.getName()), context);
            // Map.entry rejects null values, so parameters that convert to null are mapped to null
            // here and filtered out, not stored.
            if (value != null) {
                return Map.entry(scriptedParameter.getName(), value);
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static Object convert(ParameterDefinition paramDefinition, Object value, ScriptContext context) {
        // An explicit value wins over the default; for example, a supplied value of 5 with a
        // default of 10 gives 5, and a missing value gives 10.
        Object valueToBeUsed = ObjectUtils.firstNonNull(value, paramDefinition.getDefaultValue());
        // Throws IllegalArgumentException, for example "The integration parameter 'x' is
        // required..." when neither value nor default is present.
        Validate.isTrue(!paramDefinition.isRequired() || valueToBeUsed != null, "The %sparameter '%s' is required but is missing both value and default value.", resolveParamTypeName(paramDefinition), paramDefinition.getName());
        return paramDefinition.getType().convertToPolyglot(valueToBeUsed, context);
    }

    private static String resolveParamTypeName(ParameterDefinition paramDefinition) {
        // The trailing space in each prefix lets the message's "%sparameter" read correctly when
        // the prefix is empty.
        if (paramDefinition instanceof IntegrationParameterDefinition) {
            return "integration ";
        }
        if (paramDefinition instanceof ActionParameterDefinition) {
            return "action ";
        } else {
            return "";
        }
    }

}
