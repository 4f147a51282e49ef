/*
 * Rejects strings that are null, empty or made only of whitespace.
 */
package com.pelvaro.microapps.script.execution.validation;

import org.apache.commons.lang3.StringUtils;

public class NotEmptyValidator implements Validator<String> {

    public static final NotEmptyValidator NOT_EMPTY_VALIDATOR = new NotEmptyValidator();

    @Override
    public void validateOrThrow(String identifier, String value) {
        // isBlank treats null, "" and "   " alike, so all three fail with a message naming the
        // identifier.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(String.format("The string in '%s' must not be empty.", identifier));
        }
    }
}
