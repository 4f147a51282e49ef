/*
 * Unchecked exception that carries a message and a cause for a failed access-token refresh.
 */
package com.ixsarex.services.spi.auth.oauth2;

public class RefreshAccessTokenException extends RuntimeException {
    private static final long serialVersionUID = 2630387286780788127L;

    public RefreshAccessTokenException(final String message, final Throwable e) {
        super(message, e);
    }

}
