/*
 * Gives scripts a key-value store that lives only in memory for this source's lifetime and logs
 * each get, save and delete. Nothing is persisted, and close only logs completion.
 */
package com.pelvaro.cdi.script.runner.datastore;

import com.pelvaro.console.runner.common.utils.PolyglotValueUtils;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess.Export;
import org.graalvm.polyglot.Value;

/**
 * A {@link ScriptDataSource} implementation that keeps data in memory and logs
 * every operation to the console.
 */
@Slf4j
@RequiredArgsConstructor
public class ConsoleScriptDataSource implements ScriptDataSource {

    private final Context context;

    /**
     * Stores the polyglot Values themselves rather than strings, so a value read back is the same
     * object that was saved.
     */
    private final Map<String, Value> store = new HashMap<>();

    /**
     * Export makes this method callable from guest code when host access honours the Export
     * annotation.
     */
    @Export
    @Override
    public Value get(Value jsKey) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "get");
        // Defaults to JavaScript undefined, so a missing key yields undefined rather than null.
        Value value = PolyglotValueUtils.createUndefined(context);
        if (store.containsKey(key)) {
            value = store.get(key);
        }
        log.info("Retrieved data from storage with Key: {} and Value: {}", key, JsPolyglotValue.asValue(value));
        return value;
    }

    @Export
    @Override
    public void save(Value jsKey, Value jsValue) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "save");
        // Replaces any previous value for the key.
        store.put(key, jsValue);
        log.info("Saved data with Key: {} and Value: {}", key, JsPolyglotValue.asValue(jsValue));
    }

    @Export
    @Override
    public void delete(Value jsKey) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "delete");
        // Removing a key that is not present changes nothing.
        Value value = store.remove(key);
        log.info("Deleted data for Key: {} and Value: {}", key, JsPolyglotValue.asValue(value));
    }

    @Override
    public void close() {
        log.info("Console script execution has been completed successfully");
    }
}
