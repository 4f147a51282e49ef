package com.pelvaro.console.runner.common.config.auth;

import com.ixsarex.services.spi.auth.oauth2.BaseOAuth2Configuration;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * OAuth2 security configuration of the console runner. It may hold a stored security context
 * ({@code accessToken}, {@code refreshToken}, {@code tokenType}, ...), used when the auth store has none.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConsoleOAuth2Configuration extends BaseOAuth2Configuration {

    /**
     * Stored OAuth2 result, as the properties of {@link com.ixsarex.services.spi.auth.oauth2.OAuth2Result}
     */
    private Map<String, Object> securityContext;
}
