package com.ixsarex.services.spi.auth.apikey;

import java.util.List;

/**
 * API Key Authentication may contain multiple keys.
 * @see ApiKey
 * @see ApiKeyAuthenticationMethod
 */
public interface ApiKeyConfiguration {
    /**
     * Every key in this list is applied to each outgoing request, in list order.
     */
    List<ApiKey> getApiKeys();
}
