package com.pelvaro.microapps.script.api.httpclient;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Interface which allows to use the HTTP client available into the context of the script.
 */
public interface ScriptFetchApiClient extends ProxyObject {
    /**
     * Both receive the script's url and options as unconverted polyglot values.
     */
    Value fetch(Value url, Value options);
    Value fetchSync(Value url, Value options);
}
