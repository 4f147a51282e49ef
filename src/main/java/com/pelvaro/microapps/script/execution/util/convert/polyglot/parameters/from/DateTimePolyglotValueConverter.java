/*
 * Reads text that carries an offset or zone through ZonedDateTime.parse, or a value reported as an
 * instant. Other values are refused.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

public class DateTimePolyglotValueConverter extends PolyglotValueConverter<ZonedDateTime> {

    public DateTimePolyglotValueConverter() {
        super(ZonedDateTime.class);
    }

    @Override
    protected ZonedDateTime convertValue(@Nonnull PolyglotValue value) {
        if (value.isString()) {
            return ZonedDateTime.parse(value.asString());
        }
        if (value.isInstant()) {
            // An instant has no zone, so UTC is fixed here. The same moment always comes out with
            // a Z offset, whatever zone the script uses.
            return ZonedDateTime.ofInstant(value.asInstant(), ZoneOffset.UTC);
        }
        throw prepareUnsupportedTypeException(value);
    }
}
