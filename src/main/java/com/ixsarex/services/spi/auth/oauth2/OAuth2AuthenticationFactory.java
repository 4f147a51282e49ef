/*
 * Builds an OAuth2Authentication for a configuration by picking the grant strategy that matches
 * its grant type and giving that strategy its own token provider. Authorization code, client
 * credentials and resource owner password share the RestOAuth2TokenProvider class, while implicit
 * and SAML 2 SuccessFactors use dedicated providers. Every provider is created for OAuth2Result
 * and the given monitor. Raw generic types are used throughout, and the class-level suppression
 * covers them.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.oauth2.provider.ImplicitGrantRestOAuth2TokenProvider;
import com.ixsarex.services.spi.auth.oauth2.provider.RestOAuth2TokenProvider;
import com.ixsarex.services.spi.auth.oauth2.provider.Saml2SuccessFactorsOAuth2TokenProvider;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

@SuppressWarnings({"unchecked", "rawtypes"})
public class OAuth2AuthenticationFactory {

    // The grant type must be set, or Validate.notNull throws NullPointerException. The
    // serviceMonitor may be null and is passed to the provider as is. Each call creates new
    // strategy and provider objects, so nothing created here is shared between the returned
    // authentications.
    public static OAuth2Authentication createAuthentication(OAuth2Configuration configuration, @Nullable ServiceMonitor serviceMonitor) {
        Validate.notNull(configuration.getGrantType(), "Missing Grant Type for OAuth 2 Authentication");
        OAuth2Authentication authentication;
        // A configuration with grant type CLIENT_CREDENTIALS yields an OAuth2Authentication whose
        // strategy is OAuth2GrantStrategyClientCredentials over a RestOAuth2TokenProvider.
        switch (configuration.getGrantType()) {
            case AUTHORIZATION_CODE:
                authentication = createAuthorizationCodeAuthentication(configuration, serviceMonitor);
                break;
            case CLIENT_CREDENTIALS:
                authentication = createClientCredentialsAuthentication(configuration, serviceMonitor);
                break;
            case RESOURCE_OWNER_PASSWORD:
                authentication = createClientCredentialsResourceOwnerPassword(configuration, serviceMonitor);
                break;
            case IMPLICIT:
                authentication = createImplicitAuthentication(configuration, serviceMonitor);
                break;
            case SAML_2_SUCCESS_FACTORS:
                authentication = createSaml2SuccessFactorsAuthentication(configuration, serviceMonitor);
                break;
            default:
                // Reached for any grant type constant without a case above.
                throw new IllegalArgumentException("Unknown OAuth 2 Grant Type: " + configuration.getGrantType());
        }
        return authentication;
    }

    private static OAuth2Authentication<OAuth2Configuration, OAuth2Result> createImplicitAuthentication(OAuth2Configuration configuration,
                                                                                     ServiceMonitor serviceMonitor) {
        OAuth2GrantStrategyImplicit<OAuth2Configuration, OAuth2Result> strategy = new OAuth2GrantStrategyImplicit(new ImplicitGrantRestOAuth2TokenProvider(OAuth2Result.class, serviceMonitor));
        return new OAuth2Authentication(strategy, configuration);
    }

    private static OAuth2Authentication<OAuth2Configuration, OAuth2Result> createSaml2SuccessFactorsAuthentication(OAuth2Configuration configuration,
                                                                                                                   ServiceMonitor serviceMonitor) {
        OAuth2GrantStrategySaml2SuccessFactors<OAuth2Configuration, OAuth2Result> strategy = new OAuth2GrantStrategySaml2SuccessFactors(
                new Saml2SuccessFactorsOAuth2TokenProvider(OAuth2Result.class, serviceMonitor)
        );
        return new OAuth2Authentication(strategy, configuration);
    }

    private static OAuth2Authentication<OAuth2Configuration, OAuth2Result> createAuthorizationCodeAuthentication(OAuth2Configuration configuration,
                                                                                     ServiceMonitor serviceMonitor) {
        OAuth2GrantStrategyAuthorizationCode<OAuth2Configuration, OAuth2Result> strategy = new OAuth2GrantStrategyAuthorizationCode(new RestOAuth2TokenProvider(OAuth2Result.class, serviceMonitor));
        return new OAuth2Authentication(strategy, configuration);
    }

    private static OAuth2Authentication<OAuth2Configuration, OAuth2Result> createClientCredentialsAuthentication(OAuth2Configuration configuration,
                                                                                    ServiceMonitor serviceMonitor) {
        OAuth2GrantStrategyClientCredentials<OAuth2Configuration, OAuth2Result> strategy = new OAuth2GrantStrategyClientCredentials(
                new RestOAuth2TokenProvider(OAuth2Result.class, serviceMonitor)
        );
        return new OAuth2Authentication(strategy, configuration);
    }

    private static OAuth2Authentication<OAuth2Configuration, OAuth2Result> createClientCredentialsResourceOwnerPassword(OAuth2Configuration configuration,
                                                                                      ServiceMonitor serviceMonitor) {
        // Despite the method name, this builds the resource owner password strategy.
        OAuth2GrantStrategyResourceOwnerPassword<OAuth2Configuration, OAuth2Result> strategy = new OAuth2GrantStrategyResourceOwnerPassword(
                new RestOAuth2TokenProvider(OAuth2Result.class, serviceMonitor)
        );
        return new OAuth2Authentication(strategy, configuration);
    }

    // Private so the class is used only through its static method.
    private OAuth2AuthenticationFactory() {
    }
}
