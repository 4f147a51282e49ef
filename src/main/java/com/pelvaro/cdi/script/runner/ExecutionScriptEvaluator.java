/*
 * Prepares a JavaScript function from a script file for the console runner to call. A GraalVM
 * engine is built first, with inspector options when debug is set or a DAP server when only dap is
 * set, and a JS context is built on it with a time zone, host access and a statement limit. The
 * context then gets the script library, the fetch library members and crypto helpers, evaluates
 * the script, and looks up the named global function. The context, library and wrapped function
 * are exposed through Lombok getters. If setup fails with a runtime exception, close() runs before
 * it is rethrown, and close() shuts the context and then its engine.
 */
package com.pelvaro.cdi.script.runner;

import com.pelvaro.console.runner.common.ScriptRunningException;
import com.pelvaro.console.runner.common.cmdparams.ScriptSourceCode;
import com.pelvaro.microapps.script.api.ScriptLibrary;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.ResourceLimitsSourceFilter;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.ScriptEvaluator;
import com.pelvaro.microapps.script.execution.ScriptParsingException;
import com.pelvaro.microapps.script.execution.ScriptSettings;
import com.pelvaro.microapps.script.execution.api.ResourceScriptLibraryResolver;
import com.pelvaro.microapps.script.execution.api.ScriptLibraryImpl;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.AbstractScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.spi.ScriptedCrypto;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;

import java.time.ZoneId;

import lombok.Getter;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.ResourceLimits;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * Evaluates a script file for the console runner, the counterpart of {@link ScriptEvaluator}:
 * builds the engine and the context, binds the script helpers, evaluates the file and exposes
 * the function to execute.
 */
@Getter
public class ExecutionScriptEvaluator implements AutoCloseable {

    /**
     * Language id used for the bindings, the context builder and the evaluated Source, so all
     * three refer to the same language.
     */
    private static final String JAVASCRIPT_ID = "js";

    private final ScriptContext context;
    private final ScriptLibrary library;
    /**
     * Wrapped with the ScriptContext, so calling it takes the context lock and waits for a
     * returned promise.
     */
    private final JsPolyglotValue executableFunction;

    /**
     * @param script         the script file and its source code
     * @param functionName   name of the script function to execute
     * @param statementLimit statement limit of a function call, counted on the script file only; 0 means none
     * @param debug          opens the Chrome inspector on port {@value ScriptEvaluator#DEBUG_PORT}
     * @param dap            opens the Debug Adapter Protocol server on port {@value ScriptEvaluator#DEBUG_DAP_PORT}
     * @param client         HTTP client of the script
     */
    public ExecutionScriptEvaluator(ScriptSourceCode script, String functionName, long statementLimit,
                                    boolean debug, boolean dap, ScriptFetchApiClient client) {
        // Only the file name is used, for both the Source and the statement-limit filter, and the
        // two must match for the filter to select the script.
        final String sourceName = script.getScriptPath().getFileName().toString();
        final Context polyglotContext = createContextBuilder(createEngine(script, debug, dap), sourceName, statementLimit).build();
        this.context = new ScriptContext(polyglotContext);

        // Everything after context creation is inside this try, so a failed binding, evaluation or
        // lookup closes the context and engine instead of leaving them open.
        try {
            final Value bindings = polyglotContext.getBindings(JAVASCRIPT_ID);
            this.library = new ScriptLibraryImpl(polyglotContext, new ResourceScriptLibraryResolver());
            bindings.putMember("library", library);
            library.bindLibraryMembers(AbstractScriptFetchApiClient.FETCH_API_LIBRARY_NAME);

            new ScriptedCrypto(polyglotContext).inject(bindings);

            // Only clients of this base type get the library and context; any other client is used
            // as given.
            if (client instanceof AbstractScriptFetchApiClient) {
                ((AbstractScriptFetchApiClient) client)
                        .setScriptLibrary(library)
                        .setContext(context);
            }

            // Evaluated after all bindings exist, so top-level script code can already use
            // library, fetch and crypto members.
            evalSource(polyglotContext, script.getSourceCode(), sourceName);

            // The function is read from the global bindings after evaluation; a missing name gives
            // null or a non-executable value, and both lead to the exception below and then to
            // close().
            final Value function = bindings.getMember(functionName);
            if (function == null || !function.canExecute()) {
                throw new ScriptRunningException(String.format("Function '%s' is not defined in the script '%s'.", functionName, sourceName));
            }
            this.executableFunction = JsPolyglotValue.asValue(function, context);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() {
        // The context is closed before the engine it was built on.
        context.close();
        context.getEngine().close();
    }

    private static Engine createEngine(ScriptSourceCode script, boolean debug, boolean dap) {
        final Engine.Builder engineBuilder = Engine.newBuilder();
        // Debug wins over dap: with both flags set, only the inspector options are applied.
        if (debug) {
            engineBuilder.option("inspect", ScriptEvaluator.DEBUG_PORT);
            engineBuilder.option("inspect.Path", ScriptEvaluator.DEBUG_PATH);
            // The inspector resolves sources against the directory that contains the script file.
            engineBuilder.option("inspect.SourcePath", script.getScriptPath().getParent().toString());
        } else if (dap) {
            engineBuilder.option("dap", ScriptEvaluator.DEBUG_DAP_PORT);
        }
        return engineBuilder.build();
    }

    private static Context.Builder createContextBuilder(Engine engine, String sourceName, long statementLimit) {
        final Context.Builder builder = Context.newBuilder(JAVASCRIPT_ID).engine(engine);
        // Required because the option on the next line is experimental; without it, building the
        // context would reject that option.
        builder.allowExperimentalOptions(true);
        builder.option("js.interop-complete-promises", "false");
        builder.timeZone(ZoneId.of(ScriptSettings.INSTANCE.getScriptTimezone()));
        builder.allowHostAccess(ScriptEvaluator.HOST_ACCESS);

        // A limit of 0 or below becomes Long.MAX_VALUE, which in practice means no limit; for
        // example, 500 allows 500 statements, and ScriptExecutor resets the count before each
        // call.
        final long limit = statementLimit > 0 ? statementLimit : Long.MAX_VALUE;
        builder.resourceLimits(ResourceLimits.newBuilder()
                .statementLimit(limit, new ResourceLimitsSourceFilter().include(sourceName))
                .build());
        return builder;
    }

    /**
     * buildLiteral avoids the checked IOException of build(). An evaluation error is rethrown as
     * ScriptRunningException with its message and a ScriptParsingException cause.
     */
    private static void evalSource(Context polyglotContext, String sourceCode, String sourceName) {
        try {
            polyglotContext.eval(Source.newBuilder(JAVASCRIPT_ID, sourceCode, sourceName).buildLiteral());
        } catch (PolyglotException e) {
            throw new ScriptRunningException(String.format("Script '%s' cannot be evaluated: %s", sourceName, e.getMessage()),
                    new ScriptParsingException(e, JAVASCRIPT_ID));
        }
    }
}
