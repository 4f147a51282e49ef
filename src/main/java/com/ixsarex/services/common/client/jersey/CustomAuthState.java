/*
 * Holds the names of headers and query parameters added by authentication, kept under
 * CUSTOM_AUTH_STATE_KEY so filters can strip or mask them.
 */
package com.ixsarex.services.common.client.jersey;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public class CustomAuthState {
    public static final String CUSTOM_AUTH_STATE_KEY = "com.pelvaro.custom-auth-state";
    private final Set<String> headers = new HashSet<>();
    private final Set<String> queryParams = new HashSet<>();
}
