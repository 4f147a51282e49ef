/*
 * Converts guest-language values into Java strings and builds JavaScript values for host code
 * running inside a polyglot context.
 */
package com.pelvaro.console.runner.common.utils;

import com.pelvaro.microapps.script.execution.util.JsValueSerializer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PolyglotValueUtils {

    public static String stringify(Context context, Value value) {
        // JavaScript null and undefined both report isNull and give a Java null. Strings come back
        // without quotes, and every other value goes to JsValueSerializer.
        if (value.isNull()) {
            return null;
        } else if (value.isString()) {
            return value.asString();
        } else {
            return new JsValueSerializer(context).serializeNative(value);
        }
    }

    public static String getJsKeyAsString(Value jsKey, String method) {
        if (!jsKey.isString()) {
            throw new IllegalArgumentException(String.format("The operation '%s' accepts in parameter 'key' the String value only, the value passed is '%s'", method, jsKey));
        } else {
            return jsKey.as(String.class);
        }
    }

    public static Value createUndefined(Context context) {
        // Evaluated in the given context because polyglot values cannot cross contexts.
        return context.eval("js", "undefined");
    }
}
