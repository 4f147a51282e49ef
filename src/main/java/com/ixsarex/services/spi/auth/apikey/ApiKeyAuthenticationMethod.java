package com.ixsarex.services.spi.auth.apikey;

/**
 * @see ApiKey
 * @see ApiKeyConfiguration
 */
public enum ApiKeyAuthenticationMethod {
    /**
     * Represents header on which set value of API key.
     */
    HEADER,
    /**
     * Determines authorization header type for API key: {@code Authorization: <key> <value>}.
     * Expected the only one key with this type.
     */
    AUTHORIZATION_HEADER,
    /**
     * Represents query parameter on the end of request URL.
     */
    QUERY_PARAMETER
}
