/*
 * Ensures a polyglot value is of a simple kind (null, boolean, number, date or string) and rejects
 * any other kind. Because the constructor is private, the shared instance is the only one.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PrimitiveTypePolyglotValueValidator implements Validator<PolyglotValue> {

    public static final Validator<PolyglotValue> PRIMITIVE_TYPE_POLYGLOT_VALUE_VALIDATOR = new PrimitiveTypePolyglotValueValidator();

    @Override
    public void validateOrThrow(String identifier, PolyglotValue polyglotValue) {
        // A Java null reference skips the check entirely, unlike a polyglot null value, which
        // isNull accepts.
        if (polyglotValue != null) {
            boolean isValid = polyglotValue.isNull()
                || polyglotValue.isBoolean()
                || polyglotValue.isNumber()
                || polyglotValue.isDate()
                || polyglotValue.isString();

            if (!isValid) {
                // The message names only the identifier, not the rejected value.
                throw new IllegalArgumentException(String.format("Value for %s is not supported.", identifier));
            }
        }
    }
}
