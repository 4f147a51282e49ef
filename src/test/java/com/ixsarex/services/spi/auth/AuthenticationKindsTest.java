/*
 * Reads each SecurityConfiguration kind from JSON, creates its RequestAuthentication and checks
 * what one RestClient call then puts on the wire to a LocalServer. The server answers 200 "ok" on
 * every path except /token. For /token it parses the form body, records it in tokenRequests and
 * answers through the tokenEndpoint function that each OAuth2 test sets. call() runs one GET
 * against api and returns the request the server saw last, so assertions inspect headers, query
 * and token forms. The NTLM test swaps in its own server that imitates the handshake.
 */
package com.ixsarex.services.spi.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsarex.services.common.client.http.ApacheClientBuilder;
import com.ixsarex.services.common.client.http.HttpClientConfig;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.LocalServer;
import com.ixsarex.services.common.client.http.LocalServer.Reply;
import com.ixsarex.services.common.client.http.LocalServer.Request;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.common.utils.JsonUtil;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.ntlm.BaseNtlmConfiguration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.ws.rs.client.Client;

import org.apache.http.auth.NTCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthenticationKindsTest {
    /** A valid NTLM challenge (type 2 message) for domain DOMAIN, with target information. */
    private static final String NTLM_CHALLENGE = "TlRMTVNTUAACAAAADAAMADAAAAABAoEAASNFZ4mrze8AAAAAAAAAAGIAYgA8AAAARABPAE0AQQBJAE4AAgAMAEQATwBNAE"
            + "EASQBOAAEADABTAEUAUgBWAEUAUgAEABQAZABvAG0AYQBpAG4ALgBjAG8AbQADACIAcwBlAHIAdgBlAHIALgBkAG8AbQBhAGkAbgAuAGMAbwBtAAAAAAA=";

    /**
     * Numbers the issued access tokens; incrementAndGet makes the first one AT-1.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    /**
     * The server's handler thread adds to this list while the test thread reads it.
     */
    private final List<Map<String, String>> tokenRequests = new CopyOnWriteArrayList<>();
    /**
     * Set by each OAuth2 test; tests that never reach /token leave it null.
     */
    private Function<Map<String, String>, Reply> tokenEndpoint;
    private LocalServer server;
    private HttpClientProvider provider;

    @BeforeEach
    void start() throws Exception {
        server = new LocalServer(request -> {
            if (!request.uri().getPath().equals("/token")) {
                return Reply.of(200, "text/plain", "ok");
            }
            Map<String, String> form = new LinkedHashMap<>();
            // Each pair is split at "="; only values are URL-decoded, and a pair without "=" would
            // fail on index 1.
            for (String pair : request.text().split("&")) {
                form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
            }
            tokenRequests.add(form);
            return tokenEndpoint.apply(form);
        });
        // A fresh provider per test, closed in stop.
        provider = HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig());
    }

    @AfterEach
    void stop() {
        provider.close();
        server.close();
    }

    private static SecurityConfiguration read(String json) throws Exception {
        return JsonUtil.objectMapper().readValue(json, SecurityConfiguration.class);
    }

    private SecurityConfiguration oauth2(String fields) throws Exception {
        // The client id, secret and token URL at the local server are fixed, and the caller's
        // fields are appended after them.
        return read("{\"type\":\"OAUTH2\",\"clientId\":\"cid\",\"clientSecret\":\"cs\",\"tokenUrl\":\"" + server.url() + "/token\"," + fields + "}");
    }

    private Request call(Client client, RequestAuthentication<?> authentication) {
        // Blocking until the response arrives makes server.last() the request of this very call.
        RestClient.builder(client, server.url()).withAuthentication(authentication).build().get("api").returnAs(String.class).block();
        return server.last();
    }

    private String authorization(RequestAuthentication<?> authentication) {
        return call(provider.getHttpClient(), authentication).header("Authorization");
    }

    private Reply token(String extra) {
        // extra is appended as is, so it must start with a comma.
        return Reply.json(200, "{\"access_token\":\"AT-" + tokens.incrementAndGet() + "\",\"token_type\":\"bearer\"" + extra + "}");
    }

    @Test
    void eachHeaderKindReadFromJsonPutsItsCredentialsOnTheWire() throws Exception {
        // NONE sends no Authorization header at all.
        assertNull(authorization(read("{\"type\":\"NONE\"}").createAuthentication()));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("joe:pw".getBytes(StandardCharsets.UTF_8)),
                authorization(read("{\"type\":\"BASIC\",\"username\":\"joe\",\"password\":\"pw\"}").createAuthentication()));
        assertEquals("Bearer t-1", authorization(read("{\"type\":\"BEARER\",\"token\":\"t-1\"}").createAuthentication()));

        // A key without a method goes out as a header named by the key. QUERY_PARAMETER adds
        // key=value to the query, and AUTHORIZATION_HEADER sends "key value" as Authorization.
        Request apiKeys = call(provider.getHttpClient(), read("{\"type\":\"APIKEY\",\"apiKeys\":[{\"key\":\"X-Api-Key\",\"value\":\"k1\"},"
                + "{\"key\":\"key\",\"value\":\"k2\",\"authenticationMethod\":\"QUERY_PARAMETER\"},"
                + "{\"key\":\"Token\",\"value\":\"k3\",\"authenticationMethod\":\"AUTHORIZATION_HEADER\"}]}").createAuthentication());
        assertEquals(List.of("k1", "key=k2", "Token k3"),
                List.of(apiKeys.header("X-Api-Key"), apiKeys.uri().getQuery(), apiKeys.header("Authorization")));
    }

    @Test
    void ntlmIsNegotiatedWithTheConfiguredCredentials() throws Exception {
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // The default server is closed before this one replaces it; stop() closes the replacement.
        server.close();
        server = new LocalServer(request -> {
            // String.valueOf turns a missing header into "null", which the assertion below relies
            // on.
            String authorization = String.valueOf(request.header("Authorization"));
            authorizations.add(authorization);
            // A request without NTLM credentials gets a bare NTLM challenge, which starts the
            // handshake.
            if (!authorization.startsWith("NTLM ")) {
                return Reply.of(401, "text/plain", "", "WWW-Authenticate", "NTLM");
            }
            // Byte 8 of an NTLM message holds its type: a type 1 (negotiate) message gets the type
            // 2 challenge, and any later message, the type 3 answer, gets 200.
            return Base64.getDecoder().decode(authorization.substring(5))[8] == 1
                    ? Reply.of(401, "text/plain", "", "WWW-Authenticate", "NTLM " + NTLM_CHALLENGE) : Reply.of(200, "text/plain", "ok");
        });
        BaseNtlmConfiguration ntlm = (BaseNtlmConfiguration) read(
                "{\"type\":\"NTLM\",\"username\":\"joe\",\"password\":\"pw\",\"domain\":\"CORP\",\"workstation\":\"WS1\"}");
        HttpClientConfig config = new HttpClientConfig();
        // The Apache client runs the NTLM handshake itself, with NTCredentials built from the
        // parsed configuration.
        try (HttpClientProvider ntlmProvider = HttpClientProvider.withCacheBoundedThreadPool(config, ApacheClientBuilder.standard(config)
                .withNtlmAuthentication(new NTCredentials(ntlm.getUsername(), ntlm.getPassword(), ntlm.getWorkstation(), ntlm.getDomain()))
                .build())) {
            call(ntlmProvider.getHttpClient(), ntlm.createAuthentication().validateConfiguration(true));
        }

        assertEquals("null", authorizations.get(0), "no Basic credentials go out before the NTLM challenge");
        String type3 = authorizations.get(authorizations.size() - 1);
        // The whole last message is decoded as UTF-16LE so that the user, domain and workstation
        // strings it carries can be found with contains.
        String answer = new String(Base64.getDecoder().decode(type3.substring(5)), StandardCharsets.UTF_16LE);
        assertTrue(answer.contains("joe") && answer.contains("CORP") && answer.contains("WS1"), answer);
    }

    @Test
    void oauth2TokenIsObtainedRefreshedPersistedAndRestored() throws Exception {
        // 30 s is inside the one-minute expiry tolerance: the first token is due for a refresh at once
        tokenEndpoint = form -> form.get("grant_type").equals("client_credentials")
                ? token(",\"refresh_token\":\"RT-1\",\"expires_in\":30") : token(",\"expires_in\":3600");
        SecurityConfiguration configuration = oauth2("\"grantType\":\"CLIENT_CREDENTIALS\",\"scope\":\"read\"");
        List<Map<String, Object>> persisted = new ArrayList<>();
        // As the later assertions show, each token result is handed to the store, here a list.
        RequestAuthentication<?> authentication = configuration.createAuthentication().setAuthStore(persisted::add);

        // The first call makes the client_credentials request, which yields AT-1 with refresh
        // token RT-1.
        assertEquals("Bearer AT-1", authorization(authentication));
        assertEquals(Map.of("grant_type", "client_credentials", "client_id", "cid", "client_secret", "cs", "scope", "read"),
                tokenRequests.get(0));
        // Because AT-1 counts as expiring, the second call refreshes with RT-1 and gets AT-2,
        // valid for an hour.
        assertEquals("Bearer AT-2", authorization(authentication));
        assertEquals(Map.of("grant_type", "refresh_token", "refresh_token", "RT-1", "client_id", "cid", "client_secret", "cs"),
                tokenRequests.get(1));
        assertEquals(List.of("AT-1", "AT-2"), persisted.stream().map(p -> p.get("accessToken")).toList());
        assertEquals("RT-1", persisted.get(1).get("refreshToken"), "the refresh token is kept when none comes back");

        // Dropping the held token makes the next call fetch a new one, AT-3.
        authentication.invalidateAuthContext();
        assertEquals("Bearer AT-3", authorization(authentication));

        // A new authentication from the same configuration is restored from the second persisted
        // entry, AT-2, which is still valid.
        RequestAuthentication<OAuth2Result> restored = configuration.createAuthentication();
        assertEquals("Bearer AT-2", authorization(restored.setAuthContext(persisted.get(1), OAuth2Result.class)));
        assertEquals(3, tokenRequests.size(), "a stored valid token is used without a token request");
    }

    @Test
    void oauth2GrantsAndTheirErrorPaths() throws Exception {
        // Refresh grants and the client id "wrong" are refused with 400 invalid_grant; every other
        // grant gets a token with refresh token RT.
        tokenEndpoint = form -> form.containsValue("refresh_token") || form.containsValue("wrong")
                ? Reply.json(400, "{\"error\":\"invalid_grant\"}") : token(",\"refresh_token\":\"RT\"");

        RequestAuthentication<?> code = oauth2("\"grantType\":\"AUTHORIZATION_CODE\",\"scope\":\"read\","
                + "\"authorizationUrl\":\"https://idp.example/authorize\"").createAuthentication();
        // The URL is decoded before comparing, so the check does not depend on how the query is
        // encoded.
        assertEquals("https://idp.example/authorize?response_type=code&client_id=cid&redirect_uri=https://app.example/cb&scope=read"
                + "&state=st-1", URLDecoder.decode(code.getAuthenticationUrl("https://app.example/cb", "st-1").toString(), StandardCharsets.UTF_8));
        // An authorization-code grant cannot get a token without a code, so authorize fails until
        // one is exchanged.
        assertEquals("OAuth2 Access Token required.", assertThrows(InvalidAuthorizationException.class, code::authorize).getMessage());
        // Exchanging the code is the first token request and yields AT-1.
        assertEquals("AT-1", code.getAuthenticationResult("https://app.example/cb", "CODE-1").get("accessToken"));
        assertEquals(Map.of("grant_type", "authorization_code", "code", "CODE-1", "redirect_uri", "https://app.example/cb",
                "client_id", "cid", "client_secret", "cs"), tokenRequests.get(0));

        RequestAuthentication<OAuth2Result> password = oauth2("\"grantType\":\"RESOURCE_OWNER_PASSWORD\",\"username\":\"joe\","
                + "\"password\":\"pw\"").createAuthentication();
        // With refresh token OLD stored, authorize first tries a refresh (request 1, refused),
        // then falls back to the password grant (request 2).
        password.setAuthContext(new OAuth2Result().setRefreshToken("OLD"));
        assertEquals("AT-2", password.authorize().getAuthorizationResult().getAccessToken(),
                "a refused refresh falls back to a new token when no consent is needed");
        assertEquals(Map.of("grant_type", "password", "username", "joe", "password", "pw", "client_id", "cid", "client_secret", "cs"),
                tokenRequests.get(2));

        // The later clientId key overrides cid in the JSON, so the token request carries "wrong"
        // and is refused.
        RequestAuthentication<?> refused = oauth2("\"grantType\":\"CLIENT_CREDENTIALS\",\"clientId\":\"wrong\"").createAuthentication();
        assertTrue(assertThrows(InvalidAuthorizationException.class, refused::authorize).getMessage().contains("invalid_grant"));
    }
}
