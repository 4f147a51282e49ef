package com.pelvaro.microapps.script.api;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

/**
 * Interface which allows to use the data store from the script context
 */
public interface ScriptDataStore {

    /**
     * Exported so scripts can call these with script values as arguments.
     */
    @HostAccess.Export
    void save(Value jsKey, Value jsValue);

    @HostAccess.Export
    void deleteById(Value jsKey, Value jsId);
}
