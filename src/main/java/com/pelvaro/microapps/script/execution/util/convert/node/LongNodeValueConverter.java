/*
 * Accepts only an integral JSON number that fits in long. A fractional node such as 1.5, or an
 * integer beyond the long range, is refused rather than truncated.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;

public class LongNodeValueConverter extends AbstractNodeValueConverter<Long> {

    public LongNodeValueConverter() {
        super(Long.class);
    }

    @Override
    protected Long convertValue(@Nonnull JsonNode node) {
        if (node.isIntegralNumber() && node.canConvertToLong()) {
            return node.longValue();
        }
        throw prepareUnsupportedTypeException(node);
    }
}
