package com.ixsarex.services.spi;

/**
 * Thrown when a service cannot be authorized.
 */
public class InvalidAuthorizationException extends ServiceException {

    public InvalidAuthorizationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause for stack traces.
     */
    public InvalidAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
