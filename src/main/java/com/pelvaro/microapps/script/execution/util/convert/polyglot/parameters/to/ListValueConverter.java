/*
 * Base for converters that turn a Java List into a script array: each element goes through the
 * subclass's convertElement in list order, and the results are wrapped by
 * JsPolyglotValue.newArray.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.graalvm.polyglot.Value;

public abstract class ListValueConverter<E> extends AbstractValueConverter<Value> {

    protected final Class<E> elementClass;

    public ListValueConverter(Class<E> elementClass) {
        super(Value.class);
        this.elementClass = elementClass;
    }

    protected abstract E convertElement(@Nonnull Object element, ScriptContext context);

    @Override
    protected Value convertValue(@Nonnull Object value, @Nonnull ScriptContext context) {
        // Only List input is accepted; an empty list gives an empty array, and an exception from
        // any element ends the whole conversion.
        if (value instanceof List) {
            List<E> items = new ArrayList<>();
            ((List) value).forEach(item -> items.add(convertElement(item, context)));
            return JsPolyglotValue.newArray(context, items);
        }
        throw prepareUnsupportedTypeException(value);
    }
}
