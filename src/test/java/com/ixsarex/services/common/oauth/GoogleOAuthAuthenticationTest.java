package com.ixsarex.services.common.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The token exchange is not tested: GoogleOAuthUtil sends it to Google's fixed token URL through Google's trusted
 * transport, and no setting points it at a local endpoint.
 */
class GoogleOAuthAuthenticationTest {

    @Test
    void consentUrlAsksGoogleForOfflineAccessWithTheConfiguredClient() {
        GoogleOAuthAuthentication authentication = new GoogleOAuthAuthentication("clientId", "clientSecret",
                List.of("https://www.googleapis.com/auth/drive.readonly", "email"));
        URI consent = authentication.getAuthenticationUri(Map.of("clientId", "cid-1"), "http://127.0.0.1/callback", "st-1");

        assertEquals("https://accounts.google.com/o/oauth2/auth", consent.getScheme() + "://" + consent.getHost() + consent.getPath());
        assertEquals(Map.of("client_id", "cid-1", "redirect_uri", "http://127.0.0.1/callback", "response_type", "code",
                "scope", "https://www.googleapis.com/auth/drive.readonly email", "access_type", "offline",
                "approval_prompt", "force", "state", "st-1"), Arrays.stream(consent.getRawQuery().split("&")).map(pair -> pair.split("="))
                .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8))));
    }
}
