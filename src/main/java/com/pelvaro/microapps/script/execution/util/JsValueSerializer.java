package com.pelvaro.microapps.script.execution.util;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * Turns JavaScript values into JSON text and back, with the {@code JSON} object of the script context.
 */
public class JsValueSerializer {

    private static final String JAVASCRIPT_ID = "js";

    private final Context context;

    public JsValueSerializer(Context context) {
        this.context = context;
    }

    /**
     * @return the {@code JSON.stringify} text of the value, or null when it has none (e.g. undefined, a function).
     */
    public String serializeNative(Value value) {
        Value json = getJson().invokeMember("stringify", value);
        // A polyglot isNull() is true for JS undefined too, so values with no JSON form, such as
        // undefined or a function, give null instead of failing.
        return json.isNull() ? null : json.asString();
    }

    /**
     * @return the JSON text of a script result (as {@code JSON.stringify}: dates as ISO strings, undefined members
     * left out).
     */
    public String serializeMicroapps(Value value) {
        return serializeNative(value);
    }

    /**
     * @return a copy of the map with each value (a script value or a host value) as its JSON text.
     */
    public Map<String, Object> serializeMapValues(Map<String, Object> values) {
        Map<String, Object> result = new HashMap<>();
        // asValue lets host values go through JSON.stringify as well. A key whose value has no
        // JSON text is kept with a null value.
        values.forEach((key, value) -> result.put(key, serializeNative(context.asValue(value))));
        return result;
    }

    /**
     * @return a copy of the map with each JSON text value parsed into a script value; never null.
     */
    public Map<String, Object> deserializeMapValues(Map<String, Object> values) {
        Map<String, Object> result = new HashMap<>();
        if (values != null) {
            values.forEach((key, value) ->
                    result.put(key, value instanceof String ? getJson().invokeMember("parse", value) : value));
        }
        return result;
    }

    private Value getJson() {
        // The JSON global is looked up in the bindings on every call, not cached.
        return context.getBindings(JAVASCRIPT_ID).getMember("JSON");
    }
}
