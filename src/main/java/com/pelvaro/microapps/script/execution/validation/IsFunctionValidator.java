/*
 * Accepts a polyglot value only when it is absent or executable.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

public class IsFunctionValidator implements Validator<PolyglotValue> {

    public static final IsFunctionValidator FUNCTION_VALIDATOR = new IsFunctionValidator();

    @Override
    public void validateOrThrow(String identifier, PolyglotValue polyglotValue) {
        // A null value counts as not given and passes; a value that cannot be executed, such as a
        // string, fails with a message naming the identifier.
        if (polyglotValue == null || polyglotValue.canExecute()) {
            return;
        }

        throw new IllegalArgumentException(String.format("The '%s' must be executable function.", identifier));
    }

}
