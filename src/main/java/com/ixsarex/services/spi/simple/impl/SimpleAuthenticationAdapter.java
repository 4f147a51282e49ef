/*
 * Presents a SimpleService's service-level or user-level security as the platform's Authentication
 * interface, chosen by a flag that the two factory methods fix at creation. Each call fetches a
 * security instance from ServiceSecurityFactory, binds it to the given configuration with an empty
 * secrets map, creates the authentication object and delegates to it. The map-based overloads wrap
 * their arguments in context objects and route through the context overloads.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.Authentication;
import com.ixsarex.services.spi.GetAuthenticationResultContext;
import com.ixsarex.services.spi.GetAuthenticationUriContext;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurityFactory;
import com.ixsarex.services.spi.impl.BasicGetAuthenticationResultContext;
import com.ixsarex.services.spi.impl.BasicGetAuthenticationUriContext;
import com.ixsarex.services.spi.simple.SimpleService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class SimpleAuthenticationAdapter implements Authentication {
    /**
     * Raw type, since the adapter never uses the configuration type parameter.
     */
    private final SimpleService simpleService;
    private final boolean forUser;

    public static SimpleAuthenticationAdapter forService(SimpleService simpleService) {
        return new SimpleAuthenticationAdapter(simpleService, false);
    }

    public static SimpleAuthenticationAdapter forUser(SimpleService simpleService) {
        return new SimpleAuthenticationAdapter(simpleService, true);
    }

    private SimpleAuthenticationAdapter(SimpleService simpleService, boolean forUser) {
        this.simpleService = simpleService;
        this.forUser = forUser;
    }

    /**
     * Nothing is cached, so every public method asks the factory again.
     */
    private ServiceSecurity getSecurityInstance() {
        if (forUser)
            return ServiceSecurityFactory.getUserInstance(simpleService);
        else
            return ServiceSecurityFactory.getServiceInstance(simpleService);
    }

    @Override
    public Type getType() {
        // Checked on an instance with no context bound. If consent is required, the type is
        // AUTH_URI; otherwise it is SIMPLE.
        if (getSecurityInstance().createAuthentication().requiresConsent()) {
            return Type.AUTH_URI;
        } else {
            return Type.SIMPLE;
        }
    }

    @Override
    public URI getAuthenticationUri(Map<String, Object> configuration, String redirectUri, String state) {
        // The second context argument is null in both map-based overloads.
        return getAuthenticationUri(new BasicGetAuthenticationUriContext(configuration, null, redirectUri, state));
    }

    @Override
    public URI getAuthenticationUri(GetAuthenticationUriContext context) {
        // Binds only the configuration, with an empty secrets map, so the URL is built from
        // configuration values alone.
        return getSecurityInstance().withContext(context.configuration(), new HashMap<>()).createAuthentication()
                .getAuthenticationUrl(context.redirectUri(), context.state());
    }

    @Override
    public Map<String, Object> getAuthenticationResult(Map<String, Object> configuration, String authCode, String redirectUri) {
        return getAuthenticationResult(new BasicGetAuthenticationResultContext(configuration, null, authCode, redirectUri));
    }

    @Override
    public Map<String, Object> getAuthenticationResult(GetAuthenticationResultContext context) {
        // Argument order changes here: the delegate receives redirectUri first and authCode
        // second.
        return getSecurityInstance().withContext(context.configuration(), new HashMap<>()).createAuthentication()
                .getAuthenticationResult(context.redirectUri(), context.authCode());
    }
}
