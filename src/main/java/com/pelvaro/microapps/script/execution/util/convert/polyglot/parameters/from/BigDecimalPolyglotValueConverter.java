/*
 * Turns a script number into a BigDecimal, trying the exact long path before the double path.
 * Values that are not numbers are refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

public class BigDecimalPolyglotValueConverter extends PolyglotValueConverter<BigDecimal> {

    public BigDecimalPolyglotValueConverter() {
        super(BigDecimal.class);
    }

    @Override
    protected BigDecimal convertValue(@Nonnull PolyglotValue value) {
        if (value.isNumber() && value.fitsInLong()) {
            return BigDecimal.valueOf(value.asLong());
        }
        if (value.isNumber()) {
            // BigDecimal.valueOf(double) goes through the shortest decimal text of the double, so
            // 0.1 becomes 0.1 and not the long binary expansion.
            return BigDecimal.valueOf(value.asDouble());
        }
        throw prepareUnsupportedTypeException(value);
    }
}
