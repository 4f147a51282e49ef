/*
 * Parses a JSON text node as a ZonedDateTime, so the text must carry an offset or zone. Other node
 * types are refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

public class DateTimeNodeValueConverter extends AbstractNodeValueConverter<ZonedDateTime> {

    public DateTimeNodeValueConverter() {
        super(ZonedDateTime.class);
    }

    @Override
    protected ZonedDateTime convertValue(@Nonnull JsonNode node) {
        if (node.isTextual()) {
            // A text without an offset, such as a bare local date-time, fails to parse, and the
            // base convert wraps that error in an IllegalArgumentException.
            return ZonedDateTime.parse(node.textValue());
        }
        throw prepareUnsupportedTypeException(node);
    }
}
