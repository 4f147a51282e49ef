/*
 * Accepts only a JSON true or false node, so the text "true" or the number 1 is refused. A JSON
 * null yields null from the base convert.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;

public class BooleanNodeValueConverter extends AbstractNodeValueConverter<Boolean> {

    public BooleanNodeValueConverter() {
        super(Boolean.class);
    }

    @Override
    protected Boolean convertValue(@Nonnull JsonNode node) {
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        throw prepareUnsupportedTypeException(node);
    }
}
