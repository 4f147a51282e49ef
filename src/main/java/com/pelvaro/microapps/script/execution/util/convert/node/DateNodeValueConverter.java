/*
 * Parses a JSON text node as an ISO local date in year-month-day form, and refuses every other
 * node type.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;

import javax.annotation.Nonnull;

public class DateNodeValueConverter extends AbstractNodeValueConverter<LocalDate> {

    public DateNodeValueConverter() {
        super(LocalDate.class);
    }

    @Override
    protected LocalDate convertValue(@Nonnull JsonNode node) {
        if (node.isTextual()) {
            // A malformed text throws DateTimeParseException, which the base convert wraps in an
            // IllegalArgumentException naming LocalDate.
            return LocalDate.parse(node.textValue());
        }
        throw prepareUnsupportedTypeException(node);
    }
}
