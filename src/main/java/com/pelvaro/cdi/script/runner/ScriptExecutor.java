package com.pelvaro.cdi.script.runner;

import com.pelvaro.cdi.script.runner.webhook.WebhookResponse;
import com.pelvaro.console.runner.common.ScriptRunningException;
import com.pelvaro.microapps.script.api.ScriptLibrary;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.ProxyMapObject;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Executes the function of a script with the parameters of the console runner.
 */
public class ScriptExecutor {

    /**
     * Must match ScriptExecutionRunner.PARAMETERS, the key under which the runner stores the
     * parameters map.
     */
    private static final String PARAMETERS = "parameters";

    /**
     * Executes the function for a webhook request.
     *
     * @return the HTTP response described by the value the function returns
     */
    public WebhookResponse executeWebhookFunction(JsPolyglotValue function, ScriptContext context, ScriptLibrary library,
                                                  Map<String, Object> functionParams) {
        final JsPolyglotValue result = executeFunction(function, context, library, functionParams);
        // The response is built under the lock, because reading the result touches the context.
        context.lock();
        try {
            return new WebhookResponse(result);
        } finally {
            context.unlock();
        }
    }

    /**
     * Executes the function once; a returned promise is awaited.
     *
     * @param function       the script function
     * @param context        the context of the function
     * @param library        the library bound in the context
     * @param functionParams the members of the function argument; {@code parameters} is a map
     * @return the value returned by the function, or the value of its promise
     */
    @SuppressWarnings("unchecked")
    public JsPolyglotValue executeFunction(JsPolyglotValue function, ScriptContext context, ScriptLibrary library,
                                           Map<String, Object> functionParams) {
        // A copy, so the caller's map keeps the raw parameters and can be reused for every webhook
        // request.
        final Map<String, Object> arguments = new HashMap<>(functionParams);
        // the host access of scripts gives no access to a Map
        arguments.put(PARAMETERS, ProxyMapObject.wrapMap((Map<String, Object>) functionParams.get(PARAMETERS)));

        context.lock();
        try {
            // the statement limit counts per call
            context.resetLimits();
            // execute waits for a returned promise, releasing the lock meanwhile, and gives its settled value
            return function.execute(ProxyObject.fromMap(arguments));
        } catch (ScriptRunningException e) {
            // Already reported, so it is not wrapped again.
            throw e;
        } catch (RuntimeException e) {
            throw new ScriptRunningException("Script function execution failed: " + e.getMessage(), e);
        } finally {
            context.unlock();
        }
    }
}
