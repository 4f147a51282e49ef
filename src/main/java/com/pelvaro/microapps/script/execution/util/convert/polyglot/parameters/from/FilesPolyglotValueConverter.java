/*
 * Accepts an array of host File objects, or a single host File, which becomes an array of one. Any
 * element that is not a host File makes the whole conversion fail.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.spi.definition.File;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import javax.annotation.Nonnull;

public class FilesPolyglotValueConverter extends PolyglotValueConverter<File[]> {

    public FilesPolyglotValueConverter() {
        super(File[].class);
    }

    @Override
    protected File[] convertValue(@Nonnull PolyglotValue value) {
        if (value.hasArrayElements()) {
            File[] files = new File[(int) value.getArraySize()];
            for (int i = 0; i < files.length; i++) {
                files[i] = toFile(value.getArrayElement(i));
            }
            return files;
        }
        // A host object of another type passes this check but is still refused in toFile.
        if (value.isHostObject()) {
            return new File[] {toFile(value)};
        }
        throw prepareUnsupportedTypeException(value);
    }

    private File toFile(PolyglotValue value) {
        // Both checks are needed: isHostObject alone would let other host types through, and the
        // File check applies only to host values.
        if (value.isHostObject() && value.asHostObject() instanceof File) {
            return value.asHostObject();
        }
        throw prepareUnsupportedTypeException(value);
    }
}
