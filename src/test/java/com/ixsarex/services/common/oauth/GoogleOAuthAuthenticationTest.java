/*
 * Checks that GoogleOAuthAuthentication builds Google's consent URL and trades an authorization
 * code for tokens. The client values are taken from the configuration map passed to each call. For
 * the exchange, a local HttpServer records the token request and answers with fixed JSON.
 * Reflection replaces GoogleOAuthUtil's static httpTransport with one that sends every request to
 * that server, keeping the path. The finally block then nulls the field and stops the server.
 */
package com.ixsarex.services.common.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GoogleOAuthAuthenticationTest {

    @Test
    void consentUrlAsksGoogleForOfflineAccessWithTheConfiguredClient() {
        // The map passed below holds cid-1 under "clientId", and cid-1 is what must appear as
        // client_id. So the first two constructor arguments act as keys into that map.
        GoogleOAuthAuthentication authentication = new GoogleOAuthAuthentication("clientId", "clientSecret",
                List.of("https://www.googleapis.com/auth/drive.readonly", "email"));
        URI consent = authentication.getAuthenticationUri(Map.of("clientId", "cid-1"), "http://127.0.0.1/callback", "st-1");

        assertEquals("https://accounts.google.com/o/oauth2/auth", consent.getScheme() + "://" + consent.getHost() + consent.getPath());
        // The query is split on & and =, and the values are URL-decoded. The scopes come back
        // joined by one space. Map equality also rules out any extra parameter, and toMap would
        // throw on a repeated one.
        assertEquals(Map.of("client_id", "cid-1", "redirect_uri", "http://127.0.0.1/callback", "response_type", "code",
                "scope", "https://www.googleapis.com/auth/drive.readonly email", "access_type", "offline",
                "approval_prompt", "force", "state", "st-1"), Arrays.stream(consent.getRawQuery().split("&")).map(pair -> pair.split("="))
                .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8))));
    }

    @Test
    void authCodeIsExchangedForTokensAtTheTokenEndpoint() throws Exception {
        StringBuilder tokenRequest = new StringBuilder();
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the request path and form body so that both can be asserted after the call
            // returns.
            tokenRequest.append(exchange.getRequestURI().getPath()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A token response whose token_type must not appear in the result map.
            byte[] body = "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\",\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // the transport sends Google's token request to the local endpoint instead
        Field transport = GoogleOAuthUtil.class.getDeclaredField("httpTransport");
        transport.setAccessible(true);
        // Each URL is rewritten to the local host and port but keeps its path, so the handler sees
        // Google's "/token" path.
        transport.set(null, new NetHttpTransport.Builder().setConnectionFactory(url -> (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + url.getPath()).openConnection()).build());
        try {
            Map<String, Object> result = new GoogleOAuthAuthentication("clientId", "clientSecret", List.of("email"))
                    .getAuthenticationResult(Map.of("clientId", "cid-1", "clientSecret", "secret-1"), "code-1", "http://127.0.0.1/cb");

            // Only the access and refresh tokens are expected in the result.
            assertEquals(Map.of(GoogleOAuthAuthentication.PARAM_ACCESS_TOKEN, "at-1", GoogleOAuthAuthentication.PARAM_REFRESH_TOKEN, "rt-1"), result);
            assertTrue(tokenRequest.toString().matches("/token .*"), tokenRequest.toString());
            // Each form field of the authorization-code grant must be present in the recorded
            // body.
            for (String field : List.of("grant_type=authorization_code", "code=code-1", "client_id=cid-1", "client_secret=secret-1")) {
                assertTrue(tokenRequest.toString().contains(field), tokenRequest.toString());
            }
        } finally {
            // The static transport is cleared so that later tests do not reach the local server.
            // stop(0) closes the server without a grace period.
            transport.set(null, null);
            server.stop(0);
        }
    }
}
