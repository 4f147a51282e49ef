/*
 * Extends commons-lang Validate with a check that a char sequence has no leading or trailing
 * whitespace.
 */
package com.ixsarex.services.common.utils;

import org.apache.commons.lang3.Validate;

public class ValidateUtil extends Validate {
    protected ValidateUtil() {
        throw new AssertionError("No instances allowed.");
    }

    public static <T extends CharSequence> void validateWhiteSpaces(T chars, String paramName) {
        validateWhiteSpaces(chars, "%s cannot start or end with white space.", paramName);
    }

    public static <T extends CharSequence> void validateWhiteSpaces(T chars, String message, Object... values) {
        if (chars != null) {
            // Trim removes both ends, so " id" or "id " fails while "i d" passes; a null value is
            // skipped.
            isTrue(chars.toString().equals(chars.toString().trim()), String.format(message, values));
        }
    }
}
