/*
 * Conversion failure raised by the converters; its package-private constructor limits creation to
 * this package.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

public class ValueConverterException extends IllegalArgumentException {

    ValueConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
