/*
 * Unchecked exception raised when a configuration object cannot be instantiated.
 */
package com.pelvaro.console.runner.common.config;

public class ConfigCreationException extends RuntimeException {
    private static final long serialVersionUID = 3538794761340321129L;

    public ConfigCreationException(String message) {
        super(message);
    }
}
