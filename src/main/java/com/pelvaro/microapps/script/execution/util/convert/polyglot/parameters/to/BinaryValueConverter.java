/*
 * Converts Base64 text into raw bytes; a byte[] input is returned as it is by the base class.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import java.util.Base64;

import javax.annotation.Nonnull;

public class BinaryValueConverter extends AbstractValueConverter<byte[]> {

    public BinaryValueConverter() {
        super(byte[].class);
    }

    @Override
    protected byte[] convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        if (value instanceof String) {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which the base
            // class wraps into a ValueConverterException.
            return Base64.getDecoder().decode((String) value);
        }
        throw prepareUnsupportedTypeException(value);
    }
}
