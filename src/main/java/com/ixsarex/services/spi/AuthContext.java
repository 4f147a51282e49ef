package com.ixsarex.services.spi;

import com.ixsarex.services.spi.auth.AuthStore;

import java.util.Map;
import java.util.Set;

/**
 * Secrets of an authentication; changes are persisted through the {@link AuthStore}.
 */
public interface AuthContext {

    Object get(String secretKey);

    Map<String, Object> getSecrets();

    Object put(String secretKey, Object value);

    void putAll(Map<String, Object> secrets);

    Set<String> keySet();

    void replace(Map<String, Object> secrets);

    Object remove(String secretKey);

    /**
     * Changes to these secrets are persisted through this store.
     */
    AuthStore getAuthStore();
}
