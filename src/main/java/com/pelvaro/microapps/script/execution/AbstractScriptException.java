/*
 * Extends Exception rather than RuntimeException, so callers must catch or declare its subclasses.
 * Both constructors pass the message, and the cause where given, straight to Exception.
 */
package com.pelvaro.microapps.script.execution;

/**
 * Base checked exception for script errors.
 */
public abstract class AbstractScriptException extends Exception {

    public AbstractScriptException(String message) {
        super(message);
    }

    public AbstractScriptException(String message, Throwable cause) {
        super(message, cause);
    }

}
