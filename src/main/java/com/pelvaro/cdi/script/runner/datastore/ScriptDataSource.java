package com.pelvaro.cdi.script.runner.datastore;

import org.graalvm.polyglot.Value;

/**
 * Represents data store for script execution.
 * <p>
 * Every object derived from this class will be accessible from
 * JavaScript code. So, please, be careful with what you export
 */
public interface ScriptDataSource extends AutoCloseable {

    /**
     * Retrieves data by key
     *
     * @param jsKey js value object that holds key object
     * @return js value object that holds value object
     */
    Value get(Value jsKey);

    /**
     * Saves or updates data by key
     *
     * @param jsKey js value object that holds key object
     * @param jsValue js value object that holds value object
     */
    void save(Value jsKey, Value jsValue);

    /**
     * Deletes data by key
     *
     * @param jsKey js value object that holds key object
     */
    void delete(Value jsKey);
}
