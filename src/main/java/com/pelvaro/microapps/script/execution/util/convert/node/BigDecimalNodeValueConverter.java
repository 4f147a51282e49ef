/*
 * Reads a JSON number node, integral or fractional, as a BigDecimal. The base convert already
 * returns null for null or missing nodes, and text such as "1.5" is refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

public class BigDecimalNodeValueConverter extends AbstractNodeValueConverter<BigDecimal> {

    public BigDecimalNodeValueConverter() {
        super(BigDecimal.class);
    }

    @Override
    protected BigDecimal convertValue(@Nonnull JsonNode node) {
        if (node.isNumber()) {
            return node.decimalValue();
        }
        throw prepareUnsupportedTypeException(node);
    }
}
