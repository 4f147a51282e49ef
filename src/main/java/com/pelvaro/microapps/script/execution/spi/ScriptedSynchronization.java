/*
 * Runs a named script synchronization, full or incremental, against an execution context that
 * persists between runs. Each run loads the stored context for the sync name into a mutable map
 * and exposes it to the script as a proxy. It then builds a read-only argument object holding the
 * data store, the client, that context and the validated integration parameters, and calls the
 * configured script function. The possibly changed context is written back only if the call
 * returns normally. Both kinds of run share one ScriptContext and its limit handling.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.api.ScriptExecutionContextStore;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ScriptSourceFunctionLocation;
import com.pelvaro.microapps.script.execution.spi.definition.SynchronizationDefinition;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.ParameterDefinitionUtil;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.validation.Identifiable;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Setters cover the non-final fields and return this for chaining. The constructor takes the four
 * final fields in declaration order: client, dataStore, executionContextStore, context.
 */
@Setter
@Accessors(chain = true)
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ScriptedSynchronization implements Identifiable, SynchronizationDefinition {

    /**
     * Package-private setter. It must be set before either sync runs, or argument preparation
     * fails in Validate.notNull with a NullPointerException.
     */
    @Setter(AccessLevel.PACKAGE)
    List<IntegrationParameterDefinition> integrationParameterDefinitions;
    @Getter
    String name;
    /**
     * A null function means full sync is not configured, and executeFullSync then does nothing.
     */
    PolyglotValue fullSyncFunction;
    @Getter
    ScriptSourceFunctionLocation scriptSourceFunctionLocationFullSync;
    PolyglotValue incrementalSyncFunction;
    @Getter
    ScriptSourceFunctionLocation scriptSourceFunctionLocationIncrSync;

    /**
     * The synchronization name serves as its identifier for Identifiable.
     */
    @Override
    public String getIdentifierValue() {
        return getName();
    }

    final ScriptFetchApiClient client;
    final ScriptDataStore dataStore;
    final ScriptExecutionContextStore executionContextStore;
    final ScriptContext context;

    public boolean isFullSyncConfigured() {
        return fullSyncFunction != null;
    }

    /**
     * Argument preparation, including parameter validation, runs inside the callback. A validation
     * failure therefore happens after limits are reset and leaves the stored context unchanged.
     */
    public void executeFullSync(Map<String, Object> integrationParams) {
        if (isFullSyncConfigured()) {
            executeWithSynchronizationContext(synchronizationContext -> {
                Map<String, Object> arguments = prepareCommonSyncFunctionArguments(synchronizationContext, integrationParams);
                fullSyncFunction.execute(prepareImmutableProxy(arguments));
            });
        }
    }

    public boolean isIncrementalSyncConfigured() {
        return incrementalSyncFunction != null;
    }

    public void executeIncrementalSync(Map<String, Object> integrationParams, Instant lastExecuted) {
        if (isIncrementalSyncConfigured()) {
            executeWithSynchronizationContext(synchronizationContext -> {
                Map<String, Object> arguments = prepareCommonSyncFunctionArguments(synchronizationContext, integrationParams);
                // Only the incremental run adds this member. It is added before
                // prepareImmutableProxy copies the map, so it is frozen along with the rest.
                arguments.put("latestSynchronizationTime", JsPolyglotValue.newDate(context, lastExecuted));
                incrementalSyncFunction.execute(prepareImmutableProxy(arguments));
            });
        }
    }

    /**
     * Returns a fresh mutable map so the incremental path can add to it. The script sees the
     * integration parameters produced by validateAndConvert from the raw map and the definitions.
     */
    private Map<String, Object> prepareCommonSyncFunctionArguments(ProxyObject synchronizationContext, Map<String, Object> integrationParams) {
        HashMap<String, Object> params = new HashMap<>();
        Validate.notNull(integrationParameterDefinitions, "integrationParameterDefinitions not initialized");
        Map<String, Object> integrationParameters = ParameterDefinitionUtil.validateAndConvert(integrationParameterDefinitions, context, integrationParams);

        params.put("dataStore", dataStore);
        params.put("client", client);
        params.put("context", synchronizationContext);
        params.put("integrationParameters", ProxyObject.fromMap(integrationParameters));
        return params;
    }

    private void executeWithSynchronizationContext(Consumer<ProxyObject> synchronizationCall) {
        // The copy gives the script a writable map even if the store returns an unmodifiable one.
        // A null from load fails here with a NullPointerException.
        Map<String, Object> executionContext = new HashMap<>(executionContextStore.load(name));
        // The proxy is backed by executionContext itself, so members the script sets or changes
        // land in the map that is stored below.
        ProxyObject executionContextProxy = ProxyObject.fromMap(executionContext);
        try {
            context.resetLimits();
            context.setResetLimitsOnClientResponse(true);
            synchronizationCall.accept(executionContextProxy);
            // Reached only after the callback returns. If the script throws, its changes are
            // dropped and the previously stored context stays.
            executionContextStore.store(name, executionContext);
        } finally {
            // Runs on success and on failure, so later runs on the same ScriptContext do not keep
            // resetting limits on client responses.
            context.setResetLimitsOnClientResponse(false);
        }
    }

    private static ProxyObject prepareImmutableProxy(Map<String, Object> arguments) {
        // Map.copyOf makes the top-level argument object read-only to the script. It throws
        // NullPointerException if any value, such as a null client or data store, is null.
        return ProxyObject.fromMap(Map.copyOf(arguments));
    }
}
