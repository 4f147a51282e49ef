/*
 * Connects a service's authentication contract to Google's OAuth 2.0 authorization-code flow. The
 * client id and secret are not held directly: the constructor keeps the configuration keys they
 * are stored under, and each method reads them from the map or context it is given.
 * getAuthenticationUri starts the flow, and getAuthenticationResult trades the returned code for
 * tokens and stores them under the REFRESH_TOKEN and ACCESS_TOKEN keys. The two credential methods
 * read those same keys back from secrets to build a Credential. Every Google call goes through
 * GoogleOAuthUtil.
 */
package com.ixsarex.services.common.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.ixsarex.services.common.utils.ParamUtil;
import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.Authentication;
import com.ixsarex.services.spi.ExecutionContext;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GoogleOAuthAuthentication implements Authentication {

    /**
     * These are the keys of the map returned by getAuthenticationResult and also the keys the
     * credential methods look up in secrets, so both sides must use the same names.
     */
    public static final String PARAM_REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String PARAM_ACCESS_TOKEN = "ACCESS_TOKEN";

    private final String clientIdKey;
    private final String clientSecretKey;
    private final Collection<String> scopes;

    public GoogleOAuthAuthentication(String clientIdKey, String clientSecretKey, Collection<String> scopes) {
        this.clientIdKey = clientIdKey;
        this.clientSecretKey = clientSecretKey;
        this.scopes = scopes;
    }

    @Override
    public Type getType() {
        return Type.AUTH_URI;
    }

    @Override
    public URI getAuthenticationUri(Map<String, Object> configuration, String redirectUri, String state) {
        return URI.create(GoogleOAuthUtil.getAuthenticationUri(ParamUtil.extractParam(clientIdKey, configuration), redirectUri, state, scopes));
    }

    @Override
    public Map<String, Object> getAuthenticationResult(Map<String, Object> configuration, String authCode, String redirectUri) {
        String clientId = ParamUtil.extractParam(clientIdKey, configuration);
        String clientSecret = ParamUtil.extractParam(clientSecretKey, configuration);
        // This performs the network exchange, and any failure surfaces as the
        // IllegalStateException thrown by GoogleOAuthUtil.
        TokenResponse token = GoogleOAuthUtil.getTokenResponse(clientId, clientSecret, authCode, redirectUri);
        Map<String, Object> result = new HashMap<>();
        // Both token values are stored exactly as returned, and HashMap accepts null values.
        result.put(PARAM_REFRESH_TOKEN, token.getRefreshToken());
        result.put(PARAM_ACCESS_TOKEN, token.getAccessToken());
        return result;
    }

    public Credential getCredentials(ExecutionContext context) {
        String clientId = ParamUtil.extractParam(clientIdKey, context.configuration());
        String clientSecret = ParamUtil.extractParam(clientSecretKey, context.configuration());
        String refreshToken = ParamUtil.extractParam(PARAM_REFRESH_TOKEN, context.secrets());
        // This is read with a plain get rather than extractParam, so a missing access token is
        // passed on as null, which getCredentials accepts.
        String accessToken = (String) context.secrets().get(PARAM_ACCESS_TOKEN);
        return GoogleOAuthUtil.getCredentials(clientId, clientSecret, refreshToken, accessToken);
    }

    /**
     * Works like getCredentials, but the tokens come from the user secrets of the action context
     * instead of the service secrets.
     */
    public Credential getUserCredentials(ActionExecutionContext context) {
        String clientId = ParamUtil.extractParam(clientIdKey, context.configuration());
        String clientSecret = ParamUtil.extractParam(clientSecretKey, context.configuration());
        String refreshToken = ParamUtil.extractParam(PARAM_REFRESH_TOKEN, context.userSecrets());
        String accessToken = (String) context.userSecrets().get(PARAM_ACCESS_TOKEN);
        return GoogleOAuthUtil.getCredentials(clientId, clientSecret, refreshToken, accessToken);
    }
}
