package com.pelvaro.microapps.script.execution.util.convert.node;

import com.pelvaro.microapps.script.execution.spi.definition.File;
import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;

/**
 * Files are not values of JSON text (FILES columns are rejected in the model), so any value is refused.
 */
public class FileNodeValueConverter extends AbstractNodeValueConverter<File> {

    public FileNodeValueConverter() {
        super(File.class);
    }

    @Override
    protected File convertValue(@Nonnull JsonNode node) {
        // Every non-null node is refused. A null or missing node still gives null in convert.
        throw prepareUnsupportedTypeException(node);
    }
}
