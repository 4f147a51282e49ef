package com.ixsarex.services.spi.auth;

import java.util.Map;

/**
 * An internal interface to manage the authentication store.
 */
public interface AuthStore {
    /**
     * Store the new authentication results, for example when OAuth2 access token was refreshed
     * @param authResult key-value pairs containing the authentication results
     */
    void persist(Map<String, Object> authResult);
}
