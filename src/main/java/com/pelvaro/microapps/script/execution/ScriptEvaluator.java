/*
 * Builds a GraalVM JavaScript context for one script source, binds host objects into it, evaluates
 * the script and returns either a validated integration definition or a transformation function. A
 * Builder collects the source, clients, stores, streams and debug flags, and build() creates the
 * evaluator. Each evaluator holds at most one context, so a second prepare call fails until
 * close() clears it. Any failure during preparation closes the evaluator and rethrows it as, or
 * wrapped in, ScriptParsingException; validation errors are rethrown unchanged. close() releases
 * the context and closes the engine only when this evaluator created it.
 */
package com.pelvaro.microapps.script.execution;

import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.api.ScriptLibrary;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.api.AbstractScriptExecutionContextStore;
import com.pelvaro.microapps.script.execution.api.IntegrationRegistrarImpl;
import com.pelvaro.microapps.script.execution.api.ResourceScriptLibraryResolver;
import com.pelvaro.microapps.script.execution.api.ScriptExecutionContextStore;
import com.pelvaro.microapps.script.execution.api.ScriptLibraryImpl;
import com.pelvaro.microapps.script.execution.api.ScriptLibraryResolver;
import com.pelvaro.microapps.script.execution.api.helpers.ValidatingDataStore;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.AbstractScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.spi.ScriptedCrypto;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegration;
import com.pelvaro.microapps.script.execution.spi.ScriptedTransformation;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.Blob;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.BlobConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.FormData;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.FormDataConverter;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.OutputStream;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.ResourceLimits;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEvaluator implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ScriptEvaluator.class);

    private static final String JAVASCRIPT_ID = "js";

    /**
     * Use this if you want to debug your JavaScript in the Google Chrome
     * Execute: chrome://inspect and configure target: localhost:9229
     */
    public static final String DEBUG_PORT = "9229";

    /**
     * Use this if you want to debug your JavaScript via DAP protocol.
     */
    public static final String DEBUG_DAP_PORT = "9230";

    public static final String DEBUG_PATH = "debug";

    /**
     * Shared by every context: the EXPLICIT base exposes only members annotated with
     * HostAccess.Export, arrays are accessible, and script values are converted to Blob or
     * FormData when the matching converter's isApplicable accepts them.
     */
    @VisibleForTesting
    public static final HostAccess HOST_ACCESS;

    private final String scriptSource;
    private final long statementLimit;
    private final ScriptFetchApiClient serviceClient;
    private final ScriptFetchApiClient actionClient;
    private final ScriptDataStore dataStore;
    private final ScriptExecutionContextStore contextStore;
    private final Engine engine;
    private final boolean ownEngine;
    private final ScriptLibraryResolver libraryResolver;
    private final OutputStream scriptOutputStream;
    private final OutputStream scriptErrorOutputStream;
    private final String sourceName;
    /**
     * Set by a prepare method and cleared by close(); its being non-null is what blocks building a
     * second context on the same evaluator.
     */
    private ScriptContext scriptContext;

    static {
        BlobConverter blobConverter = new BlobConverter();
        FormDataConverter formDataConverter = new FormDataConverter();

        HOST_ACCESS = HostAccess.newBuilder(HostAccess.EXPLICIT)
            .allowAccessAnnotatedBy(HostAccess.Export.class)
            .allowArrayAccess(true)
            .targetTypeMapping(Value.class, Blob.class, blobConverter::isApplicable, blobConverter::convert)
            .targetTypeMapping(Value.class, FormData.class, formDataConverter::isApplicable, formDataConverter::convert)
            .build();
    }

    /**
     * The debug flag wins over dap; when both are set, only the Chrome inspector options are
     * applied. The inspector serves sources from the script's parent directory, which is why
     * build() demands a script path in debug mode.
     */
    private ScriptEvaluator(final Builder builder) {
        final Engine.Builder engineBuilder = Engine.newBuilder();
        if (builder.debug) {
            engineBuilder.option("inspect", DEBUG_PORT);
            engineBuilder.option("inspect.Path", DEBUG_PATH);
            engineBuilder.option("inspect.SourcePath", builder.scriptPath.getParent().toString());
        } else if (builder.dap) {
            engineBuilder.option("dap", DEBUG_DAP_PORT);
        }
        this.scriptSource = builder.scriptSource;
        this.statementLimit = builder.statementLimit;
        this.serviceClient = builder.serviceClient;
        this.actionClient = builder.actionClient;
        this.dataStore = builder.dataStore;
        this.contextStore = builder.contextStore;
        this.scriptOutputStream = builder.scriptOutputStream;
        this.scriptErrorOutputStream = builder.scriptErrorOutputStream;
        this.libraryResolver = builder.libraryResolver;
        this.engine = builder.engine == null ? engineBuilder.build() : builder.engine;
        // A caller-supplied engine may be shared by other evaluators, so close() leaves it open
        // and closes only an engine built here.
        this.ownEngine = builder.engine == null;
        this.sourceName = builder.scriptPath != null ? builder.scriptPath.getFileName().toString() : null;
    }

    @Override
    public synchronized void close() {
        if (scriptContext != null) {
            scriptContext.close();
            scriptContext = null;
        }
        if (ownEngine) {
            engine.close();
        }
    }

    public static Builder create(final String script) {
        return new Builder(script);
    }

    /**
     * Evaluate a script.
     *
     * @return the scripted integration that is created by executing the script.
     * @throws ScriptValidationException Executed script does not conform to the Script Definition API.
     * @throws ScriptParsingException If the script could not be evaluated, probably the script has a syntax error.
     */
    public ScriptedIntegration prepareScriptDefinition() throws ScriptValidationException, ScriptParsingException {
        return evalAsScriptedIntegration();
    }

    /**
     * Evaluate a script while making sure the dependencies required for execution are provided.
     *
     * @return the scripted integration that is created by executing the script.
     * @throws ScriptValidationException Executed script does not conform to the Script Definition API.
     * @throws ScriptParsingException If the script could not be evaluated, probably the script has a syntax error.
     * @throws NullPointerException If the data store, service client or context store is missing.
     */
    public ScriptedIntegration prepareExecutableScript() throws ScriptParsingException, ScriptValidationException {
        Validate.notNull(dataStore, "DataStore cannot be null.");
        Validate.notNull(serviceClient, "Service client cannot be null.");
        Validate.notNull(contextStore, "ContextStore cannot be null.");
        return evalAsScriptedIntegration();
    }

    public ScriptedTransformation prepareTransformationScript() throws ScriptParsingException {
        Validate.isTrue(scriptContext == null, "Context cannot be recreated");

        // The statement limit counts only statements in sources accepted by the filter: the
        // script's own file name when a path was given, otherwise the transformation's default
        // filter.
        final Context.Builder builder = createContextBuilder();
        setupResourceLimits(builder, getSourceFilter(ScriptedTransformation.RESOURCE_LIMITS_SOURCE_FILTER));

        final Context polyglotContext = builder.build();
        scriptContext = new ScriptContext(polyglotContext);

        try {
            // Unlike the integration path, the context store receives the context before
            // evaluation, and no fetch library members or integration registrar are bound.
            injectDependenciesToContextStore(contextStore, scriptContext);

            Value bindings = polyglotContext.getBindings(JAVASCRIPT_ID);

            ScriptLibrary scriptLibrary = new ScriptLibraryImpl(polyglotContext, libraryResolver);
            bindings.putMember("library", scriptLibrary);

            new ScriptedCrypto(polyglotContext).inject(bindings);

            // The value the script evaluates to is taken as the transformation function and
            // wrapped together with the context.
            Value function = evalSource(polyglotContext, getSourceName(ScriptedTransformation.getSourceName()));

            return new ScriptedTransformation(scriptContext, JsPolyglotValue.asValue(function, scriptContext));
        } catch (ScriptParsingException e) {
            // Closing here also closes an owned engine, so after a failed preparation the
            // evaluator cannot be reused.
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new ScriptParsingException(e, JAVASCRIPT_ID);
        }
    }

    private ScriptedIntegration evalAsScriptedIntegration() throws ScriptParsingException, ScriptValidationException {
        Validate.isTrue(scriptContext == null, "Context cannot be recreated");

        final Context.Builder builder = createContextBuilder();
        setupResourceLimits(builder, getSourceFilter(ScriptedIntegration.RESOURCE_LIMITS_SOURCE_FILTER));

        final Context polyglotContext = builder.build();
        scriptContext = new ScriptContext(polyglotContext);

        try {
            final Value bindings = polyglotContext.getBindings(JAVASCRIPT_ID);
            final IntegrationRegistrarImpl registrar = new IntegrationRegistrarImpl(
                    scriptContext,
                    serviceClient,
                    actionClient,
                    dataStore,
                    contextStore);
            ScriptLibrary scriptLibrary = new ScriptLibraryImpl(polyglotContext, libraryResolver);
            bindings.putMember("library", scriptLibrary);
            // Library and crypto bindings are placed before evaluation so the script can use them
            // at top level, and the script registers itself through the integration binding.
            scriptLibrary.bindLibraryMembers(AbstractScriptFetchApiClient.FETCH_API_LIBRARY_NAME);

            new ScriptedCrypto(polyglotContext).inject(bindings);

            bindings.putMember("integration", registrar);

            evalSource(polyglotContext, getSourceName(ScriptedIntegration.SOURCE_NAME));

            // Runs only after evaluation, because the registrar holds the definition the script
            // registered while it ran; validation failures surface here as
            // ScriptValidationException.
            ScriptedIntegration scriptedIntegration = registrar.getValidatedScript();

            // A validating data store receives the model declared by the script, so it can only be
            // set after the definition has been validated.
            if (dataStore instanceof ValidatingDataStore) {
                ((ValidatingDataStore)dataStore).setModel(scriptedIntegration.getModel());
            }
            // Clients and context store are wired only for the AbstractScriptFetchApiClient and
            // AbstractScriptExecutionContextStore subtypes; other implementations, or nulls, are
            // left untouched.
            injectDependenciesToClient(actionClient, scriptContext, scriptLibrary);
            injectDependenciesToClient(serviceClient, scriptContext, scriptLibrary);
            injectDependenciesToContextStore(contextStore, scriptContext);
            return scriptedIntegration;
        } catch (ScriptParsingException | ScriptValidationException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new ScriptParsingException(e, JAVASCRIPT_ID);
        }
    }

    private void setupResourceLimits(Context.Builder builder, ResourceLimitsSourceFilter resourceLimitsSourceFilter) {
        // Zero or a negative value means no practical limit: for example 0 becomes Long.MAX_VALUE,
        // while 5000 cancels the context after 5000 statements counted in the filtered sources,
        // which then surfaces as a PolyglotException during eval.
        long limit = statementLimit > 0 ? statementLimit : Long.MAX_VALUE;
        final ResourceLimits resourceLimits = ResourceLimits.newBuilder().
            statementLimit(limit, resourceLimitsSourceFilter)
            .build();
        builder.resourceLimits(resourceLimits);
    }

    private void injectDependenciesToClient(ScriptFetchApiClient client, ScriptContext scriptContext, ScriptLibrary scriptLibrary) {
        if (client instanceof AbstractScriptFetchApiClient) {
            ((AbstractScriptFetchApiClient)client)
                .setScriptLibrary(scriptLibrary)
                .setContext(scriptContext);
        }
    }

    private void injectDependenciesToContextStore(ScriptExecutionContextStore contextStore, ScriptContext scriptContext) {
        if (contextStore instanceof AbstractScriptExecutionContextStore) {
            ((AbstractScriptExecutionContextStore)contextStore)
                .setContext(scriptContext);
        }
    }

    private Context.Builder createContextBuilder() {
        final Context.Builder builder = Context.newBuilder(JAVASCRIPT_ID).engine(engine);
        // Experimental options must be allowed for the js.interop-complete-promises option that
        // follows to be accepted.
        builder.allowExperimentalOptions(true);
        builder.option("js.interop-complete-promises", "false");

        // Streams left null are not configured, so the context keeps its default output.
        if (scriptOutputStream != null) {
            builder.out(scriptOutputStream);
        }

        if (scriptErrorOutputStream != null) {
            builder.err(scriptErrorOutputStream);
        }

        // The script's time zone comes from the scripting properties, with UTC as the default when
        // loading fails.
        builder.timeZone(ZoneId.of(ScriptSettings.INSTANCE.getScriptTimezone()));
        builder.allowHostAccess(HOST_ACCESS);

        return builder;
    }

    private Value evalSource(final Context context, final String sourceName)
            throws AbstractScriptException {
        // buildLiteral takes the source text directly, so no I/O happens; the name becomes the
        // source name in stack traces and is what the resource limit filter matches.
        final Source source = Source.newBuilder(JAVASCRIPT_ID, scriptSource, sourceName).buildLiteral();
        return evalSource(context, source, sourceName);
    }

    private Value evalSource(final Context context, final Source source, final String sourceName)
            throws ScriptParsingException {
        try {
            Stopwatch timer = Stopwatch.createStarted();

            logger.debug("Script evaluation started, Script API version: {}, Script implementation version: {}, Source name: {}",
                    ScriptSettings.INSTANCE.getScriptApiVersion(),
                    ScriptSettings.INSTANCE.getScriptApiImplementationVersion(),
                    sourceName
            );

            // Syntax errors, runtime errors thrown by the script and a cancellation from an
            // exceeded statement limit all arrive here as PolyglotException.
            final Value value = context.eval(source);

            logger.debug("Script evaluation finished after {}ms.", timer.stop().elapsed(TimeUnit.MILLISECONDS));
            return value;
        } catch (PolyglotException e) {
            throw new ScriptParsingException(e, JAVASCRIPT_ID);
        }
    }

    private String getSourceName(String defaultName) {
        // A script path takes precedence: for example, a path ending in main.js yields "main.js"
        // instead of the default name supplied by the caller.
        return ObjectUtils.firstNonNull(this.sourceName, defaultName);
    }

    private ResourceLimitsSourceFilter getSourceFilter(ResourceLimitsSourceFilter defaultSourceFilter) {
        // Must agree with getSourceName: when a path is given the source is named after its file,
        // so the filter includes exactly that name.
        if (this.sourceName != null) {
            return new ResourceLimitsSourceFilter().include(this.sourceName);
        } else {
            return defaultSourceFilter;
        }
    }

    /**
     * Lombok generates a chained setter for each non-final field; the source itself is fixed
     * through the constructor.
     */
    @Setter
    @Accessors(chain = true)
    public static class Builder {

        private final String scriptSource;
        private long statementLimit;
        private ScriptFetchApiClient serviceClient;
        private ScriptFetchApiClient actionClient;
        private ScriptDataStore dataStore;
        private ScriptExecutionContextStore contextStore;
        private OutputStream scriptOutputStream;
        private OutputStream scriptErrorOutputStream;
        /**
         * Defaults to loading libraries through ResourceScriptLibraryResolver unless a resolver is
         * set.
         */
        private ScriptLibraryResolver libraryResolver = new ResourceScriptLibraryResolver();
        private Engine engine;
        private boolean debug;
        private boolean dap;
        private Path scriptPath;

        public Builder(String scriptSource) {
            this.scriptSource = scriptSource;
        }

        public ScriptEvaluator build() {
            // A null or blank source is rejected here, before any engine is built.
            Validate.notBlank(scriptSource, "Script cannot be empty.");
            if (debug) {
                Validate.notNull(scriptPath, "Script path must be provided for debugging.");
            } else if (dap) {
                Validate.notNull(scriptPath, "Script path must be provided for debugging via DAP.");
            }
            return new ScriptEvaluator(this);
        }
    }


}
