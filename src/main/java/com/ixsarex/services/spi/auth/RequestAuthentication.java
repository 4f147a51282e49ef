package com.ixsarex.services.spi.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

/**
 * Base class for authenticating http(s) requests.
 */
public abstract class RequestAuthentication<R> {
    // Contains results of the single authorization
    protected R authResult;
    /**
     * Null until setAuthStore is called; while null, persistAuthResult does nothing.
     */
    protected AuthStore authStore;

    /**
     * Apply the authentication to the provided target
     * @param target the target to apply the authentication to
     */
    public void apply(WebTarget target) {}

    /**
     * Apply the provided authorized context.
     * @param context authorization context
     */
    public RequestAuthentication<R> setAuthContext(R context) {
        this.authResult = context;
        return this;
    }

    /**
     * Apply the provided authorized context from the key-value pair map. This conversion uses a notion of JacksonJson
     * object serialization/deserialization.
     * Same as: {@link #setAuthContext(Object)}
     * @param context the key-value pairs containing the authorized context, for example:
     *                "accessToken", "refreshToken", "apiKey", "TgtToken", "AuthHeader", etc.
     * @param contextClass the class of the authorized context. Used to convert the provided key-value pairs to objects.
     * @return this
     */
    public RequestAuthentication<R> setAuthContext(Map<String, Object> context, Class<R> contextClass) {
        // Jackson maps the key-value pairs onto the properties of contextClass. Under its default
        // settings an unrecognised key makes the conversion fail.
        ObjectMapper objectMapper = new ObjectMapper();
        authResult = objectMapper.convertValue(context, contextClass);
        return this;
    }

    /**
     * Set the auth store with which the service will communicate for updates. This will only be required in the case
     * of multi-step authentication, OAuth2 is an example of it.
     * @param authStore auth store implementation
     * @return this
     */
    public RequestAuthentication<R> setAuthStore(AuthStore authStore) {
        this.authStore = authStore;
        return this;
    }

    /**
     * Initiate authentication based on the current authentication state.
     */
    public RequestAuthentication<R> authorize() {
        // The base version keeps the current state. Subclasses such as HeaderBasedAuthentication
        // override it to build credentials.
        return this;
    }

    /**
     * Invalidates context of the current authentication object to trigger the re-authentication on the next authorize()
     * call
     */
    public void invalidateAuthContext() {}

    /**
     * Validate the authentication configuration
     *
     * @param scratch indicates the configuration is newly created
     */
    public RequestAuthentication<R> validateConfiguration(boolean scratch) {
        return this;
    }

    /**
     * Get the URL of the authentication endpoint if the authentication service supports it.
     * @param callbackUrl a Fully-Qualified callback URL
     * @param state the state of the user session passed to the authentication service
     * @return the URL of the authentication endpoint, may be null if not supported
     */
    @Nullable
    public URI getAuthenticationUrl(String callbackUrl, String state) {
        // Null means there is no interactive authentication endpoint.
        return null;
    }

    /**
     * Indicates if the authentication service requires consent from the user
     */
    public boolean requiresConsent() {
        return false;
    }

    /**
     * Get authentication results from a request.
     * @param callbackUrl a Fully-Qualified callback URL
     * @param secret a secret to provide to the authentication backend
     * @return the authentication results, e.g., access token, refresh token, etc.
     */
    public Map<String, Object> getAuthenticationResult(String callbackUrl, String secret) {
        // An empty map means this scheme produces no results from a callback.
        return Collections.emptyMap();
    }

    /**
     * Get authentication results.
     * @return the authorization result
     */
    public R getAuthorizationResult() {
        return authResult;
    }

    /**
     * Get a set of headers involved from authentication.
     * @return the header keys
     */
    public Set<String> getAuthenticationHeaders() {
        // By default only Authorization is listed. The returned set is immutable.
        return ImmutableSet.of(HttpHeaders.AUTHORIZATION);
    }

    protected void persistAuthResult() {
        // Returns quietly when there is no store or no result yet, so it can be called at any
        // step.
        if(this.authStore!=null && this.authResult!=null) {
            ObjectMapper objectMapper = new ObjectMapper();
            // Turns the result back into key-value pairs, the same shape setAuthContext(Map,
            // Class) reads, so a stored result can be loaded again later.
            this.authStore.persist(objectMapper.convertValue(this.authResult, new TypeReference<Map<String, Object>>(){}));
        }
    }
}
