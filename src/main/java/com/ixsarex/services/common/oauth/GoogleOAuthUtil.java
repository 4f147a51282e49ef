/*
 * Static helpers around the Google API client for the OAuth flow: building the consent URL,
 * exchanging an authorization code for tokens, and assembling a Credential from stored tokens. A
 * single HTTP transport is created lazily on first use and shared by every later call. The JSON
 * factory is the library's default instance. The class cannot be instantiated.
 */
package com.ixsarex.services.common.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.ixsarex.services.spi.ServiceException;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GoogleOAuthUtil {
    private static final Logger LOG = LoggerFactory.getLogger(GoogleOAuthUtil.class);
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private static HttpTransport httpTransport;

    /**
     * Synchronized so that concurrent first calls create only one transport. If creation fails,
     * the field stays null and the next call tries again.
     */
    public static synchronized HttpTransport getHttpTransport() {
        if (httpTransport == null) {
            try {
                httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            } catch (Exception e) {
                LOG.error("Could not initialize HttpTransport", e);
                throw new ServiceException("Could not initialize HttpTransport", e);
            }
        }
        return httpTransport;
    }

    public static JsonFactory getJsonFactory() {
        return JSON_FACTORY;
    }

    public static String getAuthenticationUri(String clientId, String redirectUri, String state, Collection<String> scopes) {
        // Offline access asks Google to issue a refresh token. Forcing the approval prompt shows
        // the consent screen every time, so a refresh token is issued again even for a client the
        // user already approved.
        return new GoogleAuthorizationCodeRequestUrl(clientId, redirectUri, scopes).setAccessType("offline")
            .setApprovalPrompt("force").setState(state).build();
    }

    public static TokenResponse getTokenResponse(String clientId, String clientSecret, String authCode, String redirectUri) {
        try {
            return new GoogleAuthorizationCodeTokenRequest(
                getHttpTransport(),
                JSON_FACTORY,
                clientId,
                clientSecret,
                authCode, redirectUri).execute();
        } catch (IOException | ServiceException e) {
            // This covers both a failed HTTP exchange and a transport that getHttpTransport could
            // not create.
            throw new IllegalStateException("Unable to obtain access token for client Id: " + clientId, e);
        }
    }

    public static Credential getCredentials(String clientId, String clientSecret, String refreshToken,
            @Nullable String accessToken) {
        // The access token may be null, because the refresh token together with the client id and
        // secret lets the credential obtain a new access token.
        return new GoogleCredential.Builder()
            .setJsonFactory(getJsonFactory())
            .setTransport(getHttpTransport())
            .setClientSecrets(clientId, clientSecret)
            .build()
            .setAccessToken(accessToken)
            .setRefreshToken(refreshToken);
    }

    private GoogleOAuthUtil() {
        throw new AssertionError("No instances allowed");
    }

}
