/*
 * Wraps an executable script function that turns a response body string into a result string, and
 * owns the ScriptContext it runs in. The function receives an object with a single response
 * member. A string result is returned as is; any other result is serialized.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.ResourceLimitsSourceFilter;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.JsValueSerializer;

import java.util.Map;

import lombok.Getter;

import org.graalvm.polyglot.proxy.ProxyObject;

@Getter
public class ScriptedTransformation implements AutoCloseable {

    private static final String SOURCE_NAME = "ScriptedTransformationSource";
    /**
     * Scripts must be evaluated under SOURCE_NAME for this filter to include them.
     */
    public static final ResourceLimitsSourceFilter RESOURCE_LIMITS_SOURCE_FILTER = new ResourceLimitsSourceFilter().include(SOURCE_NAME);
    /**
     * Default script: it destructures response from the object built in
     * prepareExecutionContextProxy and returns it unchanged.
     */
    private static final String SCRIPT_TEMPLATE = "({response}) => {\n" +
            "    return response;\n" +
            "}";

    public static String getSourceName() {
        return SOURCE_NAME;
    }

    public static String getScriptTemplate() {
        return SCRIPT_TEMPLATE;
    }

    private final ScriptContext context;
    private final JsPolyglotValue function;
    private final JsValueSerializer valueSerializer;

    /**
     * Fails fast with IllegalArgumentException when the value is not executable, so execute never
     * calls a non-function.
     */
    public ScriptedTransformation(ScriptContext context, JsPolyglotValue function) {
        this.context = context;
        this.function = function;
        this.valueSerializer = new JsValueSerializer(context.getPolyglotContext());
        validateScript();
    }

    private void validateScript() {
        if (!function.canExecute()) {
            throw new IllegalArgumentException("Source for CallableScript must be an executable function");
        }
    }

    public String execute(String responseBody) {
        // Limits are reset before every call rather than once per context.
        context.resetLimits();
        JsPolyglotValue value = function.execute(prepareExecutionContextProxy(responseBody));
        return toResult(value);
    }

    private String toResult(JsPolyglotValue value) {
        value.assertIsPresent("Transformation script resulted in an invalid value");
        // For example, a result of {id: 1} goes through serializeMicroapps, while "ok" is returned
        // directly.
        if (!value.isString()) {
            return valueSerializer.serializeMicroapps(value.asValue());
        }
        return value.asString();
    }

    private ProxyObject prepareExecutionContextProxy(String responseBody) {
        // Map.of rejects null values, so a null responseBody throws NullPointerException before
        // the script runs.
        return ProxyObject.fromMap(Map.of("response", responseBody));
    }

    @Override
    public void close() {
        // Closing the transformation closes its ScriptContext, so the context must not be used
        // afterwards.
        context.close();
    }
}
