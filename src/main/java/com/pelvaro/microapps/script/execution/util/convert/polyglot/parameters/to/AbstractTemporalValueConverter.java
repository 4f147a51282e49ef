package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;

import java.time.Instant;

import javax.annotation.Nonnull;

import org.graalvm.polyglot.Value;

/**
 * Abstract converter to JavaScript-compatible type. {@link Value} should be temporal type (can be date or datetime)
 */
public abstract class AbstractTemporalValueConverter extends AbstractValueConverter<Value> {

    public AbstractTemporalValueConverter() {
        super(Value.class);
    }

    @Override
    protected Value convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        // Subclasses only map the input to an Instant; wrapping it as a script Date value is
        // shared here for date and datetime converters.
        return JsPolyglotValue.newDate(context, convertToInstant(value));
    }

    protected abstract Instant convertToInstant(Object value);
}
