/*
 * Converts a list of File objects into a script array, passing each element through as a File.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.spi.definition.File;

import javax.annotation.Nonnull;

public class FilesValueConverter extends ListValueConverter<File> {

    public FilesValueConverter() {
        super(File.class);
    }

    @Override
    protected File convertElement(@Nonnull Object element, ScriptContext context) {
        // Elements are cast, not converted; a non-File element throws ClassCastException, which
        // the base class wraps.
        return (File) element;
    }
}
