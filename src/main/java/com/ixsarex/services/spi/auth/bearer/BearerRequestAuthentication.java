/*
 * Supplies a Bearer Authorization value from a configured token and checks that the token is not
 * blank.
 */
package com.ixsarex.services.spi.auth.bearer;

import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.HeaderBasedAuthentication;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import org.apache.commons.lang3.Validate;

public class BearerRequestAuthentication extends HeaderBasedAuthentication {
    private static final String BEARER_PREFIX = "Bearer ";

    private final BearerTokenConfiguration configuration;

    public BearerRequestAuthentication(BearerTokenConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected String createAuthorizationHeader() {
        // The token is used as is: token abc gives Bearer abc.
        return BEARER_PREFIX + configuration.getToken();
    }

    @Override
    public RequestAuthentication<EmptyResult> validateConfiguration(boolean values) {
        // The values flag is ignored, and only a blank or null token fails.
        Validate.notBlank(configuration.getToken(), "Missing Authentication token for Bearer authentication");
        return this;
    }
}
