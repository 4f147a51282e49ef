/*
 * ServiceSecurity used when a class declares no security. It takes no configuration (Void) and
 * yields an EmptyRequestAuthentication. Its overrides skip prefix filtering and parsing, so any
 * configuration map is accepted and withContext leaves the object unchanged.
 */
package com.ixsarex.services.spi.auth.annotations;

import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import java.util.Map;

public class NoSecurity extends ServiceSecurity<Void, EmptyResult> {

    public NoSecurity() {
        super(Void.class, EmptyResult.class);
    }

    @Override
    public RequestAuthentication<EmptyResult> createAuthentication() {
        return new EmptyRequestAuthentication();
    }

    @Override
    public void validateConfiguration(Map<String, Object> configuration) {
    }

    @Override
    public ServiceSecurity<Void, EmptyResult> withContext(Map<String, Object> configuration, Map<String, Object> context) {
        return this;
    }
}
