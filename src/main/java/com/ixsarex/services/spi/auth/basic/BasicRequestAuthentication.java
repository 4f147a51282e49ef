/*
 * Builds the HTTP Basic Authorization value from a username and password, and validates that both
 * are set.
 */
package com.ixsarex.services.spi.auth.basic;

import com.ixsarex.services.common.utils.ValidateUtil;
import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.HeaderBasedAuthentication;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import java.util.Base64;

import org.apache.commons.lang3.Validate;

public class BasicRequestAuthentication extends HeaderBasedAuthentication {
    private final BasicSecurityConfiguration configuration;

    public BasicRequestAuthentication(BasicSecurityConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected String createAuthorizationHeader() {
        // Username user and password pass give user:pass, which encodes to dXNlcjpwYXNz, so the
        // header value is Basic dXNlcjpwYXNz.
        String credentials = configuration.getUsername() + ":" + configuration.getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Override
    public RequestAuthentication<EmptyResult> validateConfiguration(boolean values) {
        Validate.notBlank(configuration.getUsername(), "Missing user name for Basic Authentication.");
        Validate.notBlank(configuration.getPassword(), "Missing password for Basic Authentication.");
        // When values is true, the username is also checked for whitespace, but the password never
        // is.
        if (values) {
            ValidateUtil.validateWhiteSpaces(configuration.getUsername(), "User name");
        }
        return this;
    }
}
