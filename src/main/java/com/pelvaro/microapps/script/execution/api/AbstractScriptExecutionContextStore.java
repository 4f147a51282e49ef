/*
 * Keeps a script's execution context, a map of named values, between runs, leaving the actual
 * persistence to subclasses through loadContext and storeValidatedContext. load passes the raw map
 * through the serializer to turn values back into script values. store serializes the values
 * first, then checks their total size, and only hands the map on when it fits. setContext must run
 * before load or store, because it creates the serializer both of them use.
 */
package com.pelvaro.microapps.script.execution.api;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsValueSerializer;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractScriptExecutionContextStore implements ScriptExecutionContextStore {

    /**
     * The limit is counted in bytes of each key joined to its value's string form, not in map
     * entries.
     */
    private static final int MAX_CONTEXT_SIZE_IN_BYTES = 5000;
    private JsValueSerializer valueSerializer;

    /**
     * Each call replaces the serializer, so it follows the polyglot context of the latest
     * ScriptContext passed in.
     */
    public void setContext(ScriptContext context) {
        valueSerializer = new JsValueSerializer(context.getPolyglotContext());
    }

    private Map<String, Object> deserializeMapValues(Map<String, Object> map) {
        return valueSerializer.deserializeMapValues(map);
    }

    private Map<String, Object> serializeAndValidateMapValues(Map<String, Object> map) {
        map = valueSerializer.serializeMapValues(map);
        validateSize(map);
        return map;
    }

    private void validateSize(Map<String, Object> map) {
        // Each entry counts as the default-charset byte length of key plus value, with a null
        // value counted as "". For example, key "id" with value "42" adds 4.
        int length = map.entrySet().stream()
                .map(entry -> (entry.getKey() + Objects.toString(entry.getValue(), "")).getBytes().length)
                .mapToInt(Integer::intValue).sum();
        if (length > MAX_CONTEXT_SIZE_IN_BYTES) {
            // With a limit of 5000, the integer division puts "5kB" in the message.
            throw new IllegalArgumentException("Script execution context is too big to store. Max size of context is " + MAX_CONTEXT_SIZE_IN_BYTES / 1000 + "kB");
        }
    }

    @Override
    public Map<String, Object> load(String scriptId) {
        return deserializeMapValues(loadContext(scriptId));
    }

    @Override
    public void store(String scriptId, Map<String, Object> context) {
        // The size check runs on the serialized map, so the limit applies to the form that is
        // actually handed to storeValidatedContext.
        context = serializeAndValidateMapValues(context);
        storeValidatedContext(scriptId, context);
    }

    protected abstract void storeValidatedContext(String scriptId, Map<String, Object> context);

    protected abstract Map<String, Object> loadContext(String scriptId);
}
