/*
 * Builds a Basic Auth header value once, at construction, from a user name and password. It then
 * adds that same Authorization header to every request builder passed to apply.
 */
package com.ixsarex.services.common.client.http;

import java.util.Base64;

import javax.ws.rs.client.Invocation;

/**
 * An HTTP request customizer that adds Basic Auth to the HTTP header.
 */
public class BasicAuthRequestCustomizer implements HttpRequestCustomizer {
    private final String authHeaderValue;

    public BasicAuthRequestCustomizer(String userName) {
        // With no password, the encoded credentials are the user name followed by a trailing
        // colon.
        this(userName, "");
    }

    public BasicAuthRequestCustomizer(String userName, String password) {
        String credentials = userName + ":" + password;
        String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes());
        authHeaderValue = "Basic " + encodedCredentials;
    }

    @Override
    public Invocation.Builder apply(Invocation.Builder request) {
        return request.header("Authorization", authHeaderValue);
    }
}
