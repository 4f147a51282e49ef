/*
 * Checks string first, then array-like, then buffer. A value that is both array-like and a buffer
 * is therefore read element by element.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Converts a base64 string, a typed array (or array of byte values) or an ArrayBuffer to bytes.
 */
public class BinaryPolyglotValueConverter extends PolyglotValueConverter<byte[]> {

    public BinaryPolyglotValueConverter() {
        super(byte[].class);
    }

    @Override
    protected byte[] convertValue(@Nonnull PolyglotValue value) {
        if (value.isString()) {
            return Base64.getDecoder().decode(value.asString());
        }
        if (value.hasArrayElements()) {
            byte[] bytes = new byte[(int) value.getArraySize()];
            for (int i = 0; i < bytes.length; i++) {
                // Each element is cut to its low 8 bits, so 255 and -1 both give byte -1 and 256
                // gives 0. If asInt cannot read an element, the base convert wraps the error.
                bytes[i] = (byte) value.getArrayElement(i).asInt();
            }
            return bytes;
        }
        if (value.hasBufferElements()) {
            byte[] bytes = new byte[(int) value.getBufferSize()];
            for (int i = 0; i < bytes.length; i++) {
                // The buffer is copied one byte at a time from index 0 up to its reported size.
                bytes[i] = value.readBufferByte(i);
            }
            return bytes;
        }
        throw prepareUnsupportedTypeException(value);
    }
}
