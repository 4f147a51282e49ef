/*
 * Checks that a string's length lies within an inclusive minimum and maximum.
 */
package com.pelvaro.microapps.script.execution.validation;

import org.apache.commons.lang3.StringUtils;

public class LengthValidator implements Validator<String> {

    private final int maxLength;
    private final int minLength;

    /**
     * The minimum is 0, so only the upper bound limits the length.
     */
    public LengthValidator(int maxLength) {
        this(0, maxLength);
    }

    public LengthValidator(int minLength, int maxLength) {
        this.maxLength = maxLength;
        this.minLength = minLength;
    }

    @Override
    public void validateOrThrow(String identifier, String value) {
        // StringUtils.length returns 0 for null, so null passes when the minimum is 0 and fails
        // otherwise.
        var length = StringUtils.length(value);
        // Both bounds are inclusive: with 0 to 50, lengths 0 and 50 pass and 51 fails.
        if (length < minLength || length > maxLength) {
            throw new IllegalArgumentException(String.format("The '%s' length must be between %s and %s characters for value '%s'.",
                identifier, minLength, maxLength, value));
        }
    }

}
