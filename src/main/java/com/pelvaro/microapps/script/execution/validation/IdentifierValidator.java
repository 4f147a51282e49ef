/*
 * Checks that a string can serve as a program identifier by chaining three checks: not blank, only
 * letters, digits, '_' and '$' with no leading digit, and a maximum length. The chain is built
 * once in the constructor and reused for every call.
 */
package com.pelvaro.microapps.script.execution.validation;

import java.util.regex.Pattern;

/**
 * This validator should be manually applied to validate that the input string is allowed as identifier in any programming languages.
 * <p>
 * Notes:
 * - this validation includes the check of max string length.
 */
public class IdentifierValidator implements Validator<String> {

    /**
     * Default limit for the no-argument constructor and for the shared IDENTIFIER_VALIDATOR.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 50;
    /**
     * Anchored at both ends, so find acts as a whole-string match; only ASCII letters pass, so
     * "näme" fails.
     */
    private static final Pattern PATTERN_ALLOWED_CHARACTERS = Pattern.compile("^[a-zA-Z0-9_$]+$");
    private static final Pattern PATTERN_STARTS_WITH_NUMBER = Pattern.compile("^[0-9]");

    private static final Validator<String> CHARACTERS_VALIDATOR = (identifier, value) -> {
        if (!PATTERN_ALLOWED_CHARACTERS.matcher(value).find()) {
            throw new IllegalArgumentException(String.format("Invalid identifier: the string '%s' in '%s' "
                + "contains invalid characters (allowed: letters, numbers, '_' and '$')", value, identifier));
        }
        // Characters are already known to be allowed here; "1abc" fails while "_1abc" passes.
        if (PATTERN_STARTS_WITH_NUMBER.matcher(value).find()) {
            throw new IllegalArgumentException(String.format("Invalid identifier: the string '%s' in '%s' must not start with a number.", value, identifier));
        }
    };

    public static final IdentifierValidator IDENTIFIER_VALIDATOR = new IdentifierValidator();

    private final Validator<String> impl;

    public IdentifierValidator() {
        this(MAX_IDENTIFIER_LENGTH);
    }

    public IdentifierValidator(int identifierLength) {
        // Chains the not-blank check, then the character rules, then the length limit; with the
        // default of 50, a 51-character identifier fails.
        this.impl = NotEmptyValidator.NOT_EMPTY_VALIDATOR.andThen(CHARACTERS_VALIDATOR).andThen(new LengthValidator(identifierLength));
    }

    @Override
    public void validateOrThrow(String identifier, String value) {
        impl.validateOrThrow(identifier, value);
    }
}
