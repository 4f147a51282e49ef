/*
 * Converts integers and strings into Boolean parameters and rejects any other type.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.Validate;

public class BooleanValueConverter extends AbstractValueConverter<Boolean> {

    public BooleanValueConverter() {
        super(Boolean.class);
    }

    @Override
    protected Boolean convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        if (value instanceof Integer) {
            // Any non-zero Integer is true, e.g. 5 gives true and 0 gives false; Long and other
            // number types fall through to the unsupported-type error.
            return (Integer) value != 0;
        }

        if (value instanceof String) {
            // toBooleanObject accepts words such as "true", "yes", "on" and their negatives
            // without regard to case, and returns null for anything else, e.g. "maybe"; Validate
            // then throws, and the base class wraps it.
            Boolean result = BooleanUtils.toBooleanObject((String) value);
            Validate.isTrue(result != null, String.format("Input value '%s' cannot be parsed as Boolean", value));
            return result;
        }

        throw prepareUnsupportedTypeException(value);
    }
}
