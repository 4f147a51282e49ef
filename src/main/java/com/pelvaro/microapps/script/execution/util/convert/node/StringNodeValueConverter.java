/*
 * Returns the text of a JSON string node. Numbers and booleans are not turned into text, so 42 is
 * refused rather than read as "42".
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;

public class StringNodeValueConverter extends AbstractNodeValueConverter<String> {

    public StringNodeValueConverter() {
        super(String.class);
    }

    @Override
    protected String convertValue(@Nonnull JsonNode node) {
        if (node.isTextual()) {
            return node.textValue();
        }
        throw prepareUnsupportedTypeException(node);
    }
}
