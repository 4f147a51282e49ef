package com.pelvaro.cdi.script.runner.events.exception;

/**
 * Failure of the local platform client that logs the events pushed by a script.
 */
public class PlatformClientException extends RuntimeException {

    /**
     * Fixed, so serialised instances stay compatible across builds.
     */
    private static final long serialVersionUID = 2610845795620958113L;

    public PlatformClientException(final String message) {
        super(message);
    }

    public PlatformClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
