/*
 * Accepts only an integral JSON number that fits in int. For example, 2147483648 and 1.0 are both
 * refused rather than truncated or wrapped.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;

public class IntegerNodeValueConverter extends AbstractNodeValueConverter<Integer> {

    public IntegerNodeValueConverter() {
        super(Integer.class);
    }

    @Override
    protected Integer convertValue(@Nonnull JsonNode node) {
        if (node.isIntegralNumber() && node.canConvertToInt()) {
            return node.intValue();
        }
        throw prepareUnsupportedTypeException(node);
    }
}
