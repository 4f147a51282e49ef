/*
 * Unchecked exception for a failed script run; the execution exception handler prints its message
 * and exits with code 2.
 */
package com.pelvaro.console.runner.common;

public class ScriptRunningException extends RuntimeException {

    private static final long serialVersionUID = -7880347962830057232L;

    public ScriptRunningException(final String message) {
        super(message);
    }

    public ScriptRunningException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
