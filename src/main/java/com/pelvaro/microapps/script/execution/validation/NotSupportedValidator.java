package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

public class NotSupportedValidator implements Validator<PolyglotValue> {

    public static final NotSupportedValidator NOT_SUPPORTED_VALIDATOR = new NotSupportedValidator();

    @Override
    public void validateOrThrow(String identifier, PolyglotValue value) {
        // if a value is "null" or "undefined" skip checks and treat it as not filled
        if (value == null || value.isUndefined()) {
            return;
        }
        // Any other value fails, and with IllegalStateException rather than the
        // IllegalArgumentException the other validators throw.
        throw new IllegalStateException("The '" + identifier + "' is not supported");
    }

}
