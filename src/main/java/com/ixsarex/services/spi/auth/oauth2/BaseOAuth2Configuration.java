/*
 * Holds every OAuth 2 setting for all grant types in one mutable bean. Lombok generates chained
 * setters and equality over all fields. Building an authentication is delegated to
 * OAuth2AuthenticationFactory together with the service monitor.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.SecurityConfiguration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class BaseOAuth2Configuration implements OAuth2Configuration, SecurityConfiguration {
    private OAuth2GrantType grantType;
    private String clientId;
    private String clientSecret;
    private String authorizationUrl;
    private String tokenUrl;
    private String scope;
    private String username;
    private String password;
    /**
     * Defaults to form URL encoded. Setting it to null still yields form encoding when a token is
     * requested, through the strategy fallback.
     */
    private TokenContentType tokenContentType = TokenContentType.APPLICATION_FORM_URLENCODED;
    private String userId;
    private String companyId;
    private String privateKey;

    @Override
    public RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        return OAuth2AuthenticationFactory.createAuthentication(this, serviceMonitor);
    }
}
