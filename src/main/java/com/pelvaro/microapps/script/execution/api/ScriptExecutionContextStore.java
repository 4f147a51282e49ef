package com.pelvaro.microapps.script.execution.api;

import java.util.Map;

/**
 * Store interface for storing and loading of the script execution context.
 */
public interface ScriptExecutionContextStore {

    /**
     * Load context for script.
     *
     * @param scriptId for which the context needs to be loaded.
     * @return context of the script
     */
    Map<String, Object> load(String scriptId);

    /**
     * Store context for script.
     *
     * @param scriptId for which context needs to be stored.
     * @param context context to be stored
     */
    void store(String scriptId, Map<String, Object> context);
}
