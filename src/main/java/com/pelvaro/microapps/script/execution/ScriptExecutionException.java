package com.pelvaro.microapps.script.execution;

/**
 * Runtime failure of a script run (thrown from host calls made by the script and from the runtime helpers).
 */
public class ScriptExecutionException extends RuntimeException {

    /**
     * Without a cause: for failures detected by the runtime itself rather than caught.
     */
    public ScriptExecutionException(String message) {
        super(message);
    }

    public ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
