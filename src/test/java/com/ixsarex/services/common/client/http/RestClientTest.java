/*
 * Checks RestClient end to end against a LocalServer that is started before each test. The
 * server's handler picks a canned reply from the request's method and path. Each test builds a
 * client on the HTTP client from an HttpClientProvider and sends requests. It then checks both the
 * decoded results and what the server recorded through requests() and last(). The tests share the
 * server, its recorded request list and a counter that makes one path fail only once. The provider
 * and the server are closed after every test.
 */
package com.ixsarex.services.common.client.http;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsarex.services.common.client.apache.HttpRequestMonitor;
import com.ixsarex.services.common.client.apache.ThreadLocalCookieStore;
import com.ixsarex.services.common.client.http.LocalServer.Reply;
import com.ixsarex.services.common.client.http.LocalServer.Request;
import com.ixsarex.services.common.client.http.error.DefaultHttpErrorHandler;
import com.ixsarex.services.common.client.http.error.HttpExponentialRetryPolicy;
import com.ixsarex.services.common.client.http.exception.ServiceHttpClientException;
import com.ixsarex.services.common.client.ratelimit.GuavaRequestRateLimiter;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.MonitorEntry;
import com.ixsarex.services.common.monitor.impl.OperationMonitor;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;
import com.ixsarex.services.spi.auth.apikey.ApiKey;
import com.ixsarex.services.spi.auth.apikey.ApiKeyAuthenticationMethod;
import com.ixsarex.services.spi.auth.apikey.BaseApiKeyConfiguration;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class RestClientTest {
    /**
     * Holds each byte value once, 0 to 255 in order, so a binary round trip shows whether any byte
     * was altered or re-encoded on the way.
     */
    private static final byte[] BYTES = new byte[256];

    static {
        for (int i = 0; i < BYTES.length; i++) {
            BYTES[i] = (byte) i;
        }
    }

    /**
     * Target type for JSON decoding; record equality lets whole decoded lists be compared with a
     * single assertEquals.
     */
    record Item(int id, String name) {
    }

    /**
     * Counts calls to /flaky. JUnit creates a new test instance for each test method, so the count
     * starts at zero in every test.
     */
    private final AtomicInteger flaky = new AtomicInteger();
    private LocalServer server;
    private HttpClientProvider provider;
    private RestClient rest;

    @BeforeEach
    void start() throws Exception {
        // The switch key is the method and path, such as "GET /items/1". Any other path falls to
        // the default branch, which parses the path after its slash as a count of "x" characters,
        // so GET /10 gets a 10-character body. A non-numeric unknown path makes parseInt throw.
        server = new LocalServer(request -> switch (request.method() + " " + request.uri().getPath()) {
            case "GET /items" -> Reply.json(200, "[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]");
            case "GET /items/1" -> Reply.json(200, "{\"id\":1,\"name\":\"a\"}");
            // Echoes the request body back, so the tests can check what the client serialized.
            case "POST /items", "PUT /items/3", "PATCH /items/3" -> Reply.json(200, request.text());
            // Both replies are empty apart from their headers, which the HEAD and OPTIONS checks
            // read.
            case "HEAD /items", "OPTIONS /items" -> new Reply(200, null, new byte[0], "X-Count", "2", "Allow", "GET, POST");
            // DELETE gets 204 No Content, while GET /gone gets 404 for the not-found handling
            // test.
            case "DELETE /items/3", "GET /gone" -> new Reply(request.method().equals("GET") ? 404 : 204, null, new byte[0]);
            case "GET /bin" -> new Reply(200, "application/octet-stream", BYTES);
            case "GET /bad" -> Reply.of(400, "text/plain", "Bad thing happened");
            case "GET /page" -> Reply.of(500, "text/html", "<html><body>oops</body></html>");
            // /down always answers 503. For /flaky, getAndIncrement returns the old value: 0 on
            // the first call gives 503, and 1 on the second call gives "ok", so one retry
            // succeeds.
            case "GET /flaky", "GET /down" -> request.uri().getPath().equals("/flaky") && flaky.getAndIncrement() > 0
                    ? Reply.of(200, "text/plain", "ok") : Reply.of(503, "text/plain", "busy");
            // A 400 with a JSON body, which the secret-masking test uses to get a failing, logged
            // request.
            case "POST /login" -> Reply.json(400, "{\"error\":\"invalid_user\"}");
            // The access_token value in this body must appear masked in the log.
            case "GET /token" -> Reply.json(200, "{\"access_token\":\"AT-SECRET\",\"expires_in\":60}");
            default -> Reply.of(200, "text/plain", "x".repeat(Integer.parseInt(request.uri().getPath().substring(1))));
        });
        // The provider owns the underlying HTTP client, and closing it in stop() releases it.
        provider = HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig());
        // Requests are resolved against the local server's base URL.
        rest = RestClient.builder(provider.getHttpClient(), server.url()).build();
    }

    @AfterEach
    void stop() {
        provider.close();
        server.close();
    }

    /** A logger with every level on that keeps the formatted messages. */
    private static Logger capturingLogger(List<String> lines) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            if (method.getReturnType() == boolean.class) {
                // Every is...Enabled method returns true, so all levels log. The only other
                // boolean method is equals(Object), which is true only when its argument is this
                // proxy.
                return method.getName().startsWith("is") || proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                // An identity hash keeps hashCode consistent with the identity-based equals above.
                return System.identityHashCode(proxy);
            } else if (args != null && args[0] instanceof String pattern) {
                // Varargs overloads pass their values as one Object[] argument, while the fixed
                // overloads pass separate arguments. For example, info("a {}", x) yields the
                // values [x]. Calls whose first argument is not a String, such as those taking a
                // Marker, are ignored.
                Object[] values = args.length == 2 && args[1] instanceof Object[] array ? array : Arrays.copyOfRange(args, 1, args.length);
                lines.add(MessageFormatter.arrayFormat(pattern, values).getMessage());
            }
            // getName and toString return a fixed string; void methods get null.
            return method.getReturnType() == String.class ? "capture" : null;
        });
    }

    @Test
    void restCallsSendEachMethodAndDecodeTheResponse() throws Exception {
        // The Mono only describes the call, which the next assertion checks by finding no request
        // recorded yet.
        Mono<List<Item>> items = rest.get("items").queryParameter("q", "a b").header("Accept", "text/json").returnAsList(Item.class);
        assertEquals(0, server.requests().size(), "nothing is sent before subscription");
        assertEquals(List.of(new Item(1, "a"), new Item(2, "b")), items.block());
        // The space in the query value is sent form-encoded as "+".
        assertEquals("q=a+b", server.last().uri().getRawQuery());
        // The custom Accept header goes through unchanged, and the client adds its default
        // User-Agent.
        assertEquals(List.of("text/json", RestClient.DEFAULT_USER_AGENT), List.of(server.last().header("Accept"), server.last().header("User-Agent")));

        assertEquals(List.of("a", "b"), rest.get("items").returnAsMany(Item.class).map(Item::name).collectList().block());
        assertEquals(new Item(1, "a"), rest.get("items").path("1").returnAs(Item.class).block());
        assertEquals(new Item(3, "c"), rest.post("items", Entity.json(new Item(3, "c"))).returnAs(Item.class).block());
        assertEquals("application/json", server.last().header("Content-Type"));
        // Decoding into a raw Map turns the JSON number into an Integer, which is why the expected
        // map holds 3 rather than a long or a decimal.
        assertEquals(Map.of("id", 3, "name", "d"), rest.put("items/3", Entity.json(new Item(3, "d"))).returnAs(Map.class).block());
        rest.patch("items/3", Entity.json(Map.of("name", "e"))).returnEmpty().block();
        assertEquals("{\"name\":\"e\"}", server.last().text());
        rest.delete("items/3").returnEmpty().block();
        // The function form of returnAs receives the raw response, so header-only replies can be
        // read.
        assertEquals("2", rest.head("items").returnAs(response -> response.getHeaderString("X-Count")).block());
        assertEquals("GET, POST", rest.options("items").returnAs(response -> response.getHeaderString("Allow")).block());
        // Try-with-resources closes the stream after the bytes are read.
        try (InputStream stream = rest.get("bin").returnAsStream().block()) {
            assertArrayEquals(BYTES, stream.readAllBytes());
        }
        // Ten requests in order: three GETs for the decoding checks, one per other method, and the
        // binary GET.
        assertEquals(List.of("GET", "GET", "GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS", "GET"),
                server.requests().stream().map(Request::method).toList());
    }

    @Test
    void errorStatusesBecomeServiceHttpClientExceptions() {
        ServiceHttpClientException bad = assertThrows(ServiceHttpClientException.class, () -> rest.get("bad").returnAs(String.class).block());
        // The plain-text body becomes the message with a period added. A 400 is not retried, so
        // the server saw one request.
        assertEquals(List.of(400, "Bad thing happened.", 1), List.of(bad.getStatus(), bad.getMessage(), server.requests().size()));

        // An HTML body is not used as the message; the prefix and a generic text are joined with
        // ". " instead.
        ServiceHttpClientException page = assertThrows(ServiceHttpClientException.class, () -> rest.get("page")
                .withErrorHandler(DefaultHttpErrorHandler.builder().setErrorMessagePrefix("Service X").build()).returnAs(String.class).block());
        assertEquals(List.of(500, "Service X. An unknown error response received from server."), List.of(page.getStatus(), page.getMessage()));

        // With empty-on-not-found set, the 404 gives an empty Mono, so block() returns null rather
        // than throwing.
        assertNull(rest.get("gone").withErrorHandler(DefaultHttpErrorHandler.builder().setEmptyResponseOnNotFound(true).build())
                .returnAs(String.class).block());
    }

    @Test
    void recoverableStatusesAreRetriedUpToThePolicyAttempts() {
        // The default handler retries the 503, and the second call succeeds, so there are two
        // requests.
        assertEquals("ok", rest.get("flaky").returnAs(String.class).block());
        assertEquals(2, server.requests().size());

        // requests() exposes the live list, so clearing it resets the count for the next check.
        server.requests().clear();
        // With retries turned off, the 503 fails at once after a single request.
        assertEquals(503, assertThrows(ServiceHttpClientException.class, () -> rest.get("down")
                .withErrorHandler(DefaultHttpErrorHandler.builder().withNoRetry().build()).returnAs(String.class).block()).getStatus());
        assertEquals(1, server.requests().size());

        server.requests().clear();
        // The policy marks 503 as retryable with a count of 1, so the server sees the first try
        // plus one retry, as checked below.
        assertEquals(503, assertThrows(ServiceHttpClientException.class, () -> rest.get("down").withErrorHandler(DefaultHttpErrorHandler
                .builder().setCustomRetryPolicy(new HttpExponentialRetryPolicy(Set.of(503), 1)).build()).returnAs(String.class).block())
                .getStatus());
        assertEquals(2, server.requests().size());
    }

    @Test
    void rateLimiterSpacesTheRequests() {
        RestClient limited = RestClient.builder(provider.getHttpClient(), server.url()).setRequestLimiter(new GuavaRequestRateLimiter("test", 5)).build();
        // This untimed first call takes the limiter's first permit, so the timed block measures
        // only the spacing of the later ones.
        limited.get("1").returnAs(String.class).block();

        long start = System.nanoTime();
        // At 5 per second, permits are 200 ms apart, so the four concurrent requests start roughly
        // 200, 400, 600 and 800 ms after the first call. The 550 ms bound leaves slack for timer
        // jitter.
        Flux.range(0, 4).flatMap(i -> limited.get("1").returnAs(String.class)).blockLast();
        long millis = (System.nanoTime() - start) / 1_000_000;
        assertTrue(millis >= 550, "4 requests at 5 per second take 600 ms or more, took " + millis);
        // The timeout on block turns a hang on an empty source into a failure instead of a stuck
        // test.
        assertNull(new GuavaRequestRateLimiter("empty", 5).limitRequest(Mono.empty()).block(Duration.ofSeconds(5)), "an empty reply completes");
    }

    @Test
    void aResponseTheMapperCannotReadStillReleasesItsConnection() {
        // The pool holds a single connection, so if the failed mapping kept it, the next request
        // would have to wait for it.
        try (HttpClientProvider single = HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig().setMaxConnections(1))) {
            RestClient rest = RestClient.builder(single.getHttpClient(), server.url()).build();
            // /items sends no X-Count header, so getHeaderString returns null and
            // Integer.parseInt(null) throws NumberFormatException.
            assertThrows(NumberFormatException.class, () -> rest.get("items").returnAs(response -> Integer.parseInt(response.getHeaderString("X-Count"))).block());
            // The 5-second timeout turns a leaked connection into a failed test rather than an
            // endless wait.
            assertEquals(new Item(1, "a"), rest.get("items/1").returnAs(Item.class).block(Duration.ofSeconds(5)));
        }
    }

    @Test
    void separateCookieStoresOnOneThreadKeepTheirOwnCookies() {
        // Both stores are created on the same thread, yet a cookie added to the first is not seen
        // by the second.
        ThreadLocalCookieStore first = new ThreadLocalCookieStore();
        first.addCookie(new BasicClientCookie("session", "1"));
        assertEquals(1, first.getCookies().size());
        assertEquals(List.of(), new ThreadLocalCookieStore().getCookies());
    }

    @Test
    void httpRequestMonitorRecordsBodiesWithoutAStreamAndRepeatedHeaders() {
        // A thread-safe list, because the monitor adds entries through the entries::add sink.
        List<MonitorEntry> entries = new CopyOnWriteArrayList<>();
        HttpRequestMonitor monitor = new HttpRequestMonitor(entries::add);
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/items");
        request.addHeader("Accept", "text/plain");
        request.addHeader("Accept", "application/json");
        // getContent throws, so the monitor must capture this 2000-character body without reading
        // the entity's content stream.
        request.setEntity(new StringEntity("x".repeat(2000), StandardCharsets.UTF_8) {
            @Override
            public InputStream getContent() {
                throw new UnsupportedOperationException("a streaming entity");
            }
        });
        BasicHttpContext context = new BasicHttpContext();
        // The preemptive timeout fails the test if processing the request blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> monitor.processRequest(request, context));
        // The response is passed with the same context, and the entry checked below is read only
        // after this call.
        monitor.processResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"), context);

        HttpRequestEntry entry = (HttpRequestEntry) entries.get(0);
        assertEquals("x".repeat(2000), entry.getRequestBody());
        // The two Accept headers are recorded as one value joined with ", ".
        assertEquals("text/plain, application/json", entry.getRequestHeaders().get("Accept"));
    }

    @Test
    void responseSizeLimitFailsOversizedResponsesAndFeedsTheOperationMonitor() {
        OperationMonitor monitor = new OperationMonitor("tx-1", "SYNC", "items");
        // The limit is 100 bytes: the 10- and 30-character bodies pass, while the 1000-character
        // body exceeds it.
        try (HttpClientProvider limited = HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig().setResponseSizeLimit(100))) {
            RestClient rest = RestClient.builder(limited.getHttpClient(), server.url()).setServiceMonitor(monitor).build();

            assertEquals(10, rest.get("10").returnAs(String.class).block().length());
            assertEquals(30, rest.get("30").returnAs(String.class).block().length());
            ProcessingException tooBig = assertThrows(ProcessingException.class, () -> rest.get("1000").returnAs(String.class).block());
            // The limit message may sit deep in the cause chain, so the whole stack trace text is
            // searched.
            assertTrue(ExceptionUtils.getStackTrace(tooBig).contains("Response size limit 100 bytes was exceeded"));
        }
        OperationTelemetry telemetry = monitor.getOperationTelemetry();
        // All three calls count, including the one that failed on size.
        assertEquals(3, telemetry.getApiCallsPerformed());
        assertEquals(Set.of(OperationTelemetry.Protocol.REST), telemetry.getProtocols());
        // The maximum response size is above the limit, so the oversized response was still
        // measured.
        assertTrue(telemetry.getApiCallMaxResponseSize() > 100);
    }

    @Test
    void logsAndMonitorEntriesHaveSecretsMaskedAndBinaryBodiesStayIntact() {
        List<String> log = new CopyOnWriteArrayList<>();
        List<MonitorEntry> entries = new CopyOnWriteArrayList<>();
        try (HttpClientProvider logging = HttpClientProvider.withCacheBoundedThreadPool(new HttpClientConfig().setLogger(capturingLogger(log)))) {
            // The API key is added to every request as a query parameter.
            RestClient rest = RestClient.builder(logging.getHttpClient(), server.url()).setServiceMonitor(entries::add)
                    .withAuthentication(new BaseApiKeyConfiguration().addApiKey(new ApiKey().setKey("customer").setValue("KEY-SECRET")
                            .setAuthenticationMethod(ApiKeyAuthenticationMethod.QUERY_PARAMETER)).createAuthentication())
                    .build();

            // This call carries a secret in the form body, a query parameter and a header, and the
            // 400 reply makes it throw.
            assertThrows(ServiceHttpClientException.class, () -> rest.post("login", Entity.form(new Form("user", "joe")
                    .param("password", "PW-SECRET"))).queryParameter("token", "TOK-SECRET").queryParameter("page", 2)
                    .header("X-Session", "SES-SECRET").returnEmpty().block());
            assertEquals(Map.of("access_token", "AT-SECRET", "expires_in", 60), rest.get("token").returnAs(Map.class).block());
            // Binary bodies also pass through the logging, and their bytes must arrive unchanged.
            assertArrayEquals(BYTES, rest.get("bin").returnAs(byte[].class).block(), "the body logger leaves bytes as they came");
        }
        // The key goes over the wire unmasked; masking applies only to the log and the monitor
        // entries.
        assertTrue(server.requests().get(0).uri().getQuery().contains("customer=KEY-SECRET"), "the key is sent");

        String logged = String.join("\n", log);
        assertTrue(logged.contains("POST request to " + server.url() + "/login?") && logged.contains("finished with status 400"), logged);
        // Non-secret values such as the page number and the user field stay readable, while the
        // token value is replaced by asterisks in the logged body.
        assertTrue(logged.contains("page=2") && logged.contains("joe") && logged.contains("\"access_token\":\"******\""), logged);
        HttpRequestEntry login = (HttpRequestEntry) entries.get(0);
        // The header values are compared in the recorded form of the login request's entry, where
        // the X-Session value is masked.
        assertEquals(List.of(HttpMethod.POST, 400, "application/json", "******"), List.of(login.getMethod(), login.getStatus(),
                login.getRequestHeaders().get("Accept"), login.getRequestHeaders().get("X-Session")));
        assertTrue(login.getUrl().contains("page=2") && login.getRequestBody().contains("joe"), login.toString());
        // Every secret used above must be absent from both the log text and the monitor entries.
        for (String secret : List.of("KEY-SECRET", "TOK-SECRET", "PW-SECRET", "SES-SECRET", "AT-SECRET")) {
            assertFalse(logged.contains(secret), secret + " in the log:\n" + logged);
            // LoggingServiceMonitor logs these toString() forms
            assertFalse(entries.toString().contains(secret), secret + " in the monitor entries: " + entries);
        }
    }
}
