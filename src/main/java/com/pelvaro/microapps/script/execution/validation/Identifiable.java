package com.pelvaro.microapps.script.execution.validation;

/**
 * Lets an object report its identifier value, with "name" as the default label for that
 * identifier.
 */
public interface Identifiable {

    String getIdentifierValue();

    default String getIdentifierName() {
        return "name";
    }
}
