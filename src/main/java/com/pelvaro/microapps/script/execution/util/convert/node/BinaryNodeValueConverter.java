/*
 * Decodes a JSON text node from standard Base64 into bytes. Any other node type is refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;

import javax.annotation.Nonnull;

public class BinaryNodeValueConverter extends AbstractNodeValueConverter<byte[]> {

    public BinaryNodeValueConverter() {
        super(byte[].class);
    }

    @Override
    protected byte[] convertValue(@Nonnull JsonNode node) {
        if (node.isTextual()) {
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which the base convert passes on unchanged.
            return Base64.getDecoder().decode(node.textValue());
        }
        throw prepareUnsupportedTypeException(node);
    }
}
