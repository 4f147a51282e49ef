/*
 * Rejects a null value of any type and names the identifier in the error; NOT_NULL_VALIDATOR is a
 * shared raw-typed instance.
 */
package com.pelvaro.microapps.script.execution.validation;

public class NotNullValidator<T> implements Validator<T> {

    public static final NotNullValidator NOT_NULL_VALIDATOR = new NotNullValidator<>();

    @Override
    public void validateOrThrow(String identifier, T value) {
        if (value == null) {
            String message = String.format("The '%s' must not be null.", identifier);
            throw new IllegalArgumentException(message);
        }
    }
}
