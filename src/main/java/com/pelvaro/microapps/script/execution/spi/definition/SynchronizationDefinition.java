/*
 * Read-only view of a synchronization: its name, whether full and incremental sync are configured,
 * and each function's source location.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

public interface SynchronizationDefinition {
    String getName();

    boolean isFullSyncConfigured();

    boolean isIncrementalSyncConfigured();

    ScriptSourceFunctionLocation getScriptSourceFunctionLocationFullSync();

    ScriptSourceFunctionLocation getScriptSourceFunctionLocationIncrSync();
}
