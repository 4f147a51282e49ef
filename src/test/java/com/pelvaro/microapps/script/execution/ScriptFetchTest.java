/*
 * Tests that a script action's client.fetch and client.fetchSync, run through the console client,
 * reach a local HTTP server and return responses the script can read. The server starts once for
 * the class, records every request in a shared list and answers according to the path. Each test
 * builds a fresh client and runs a script whose action saves what it observed into an in-memory
 * data store. The test then checks both the saved rows and the recorded requests. The list is
 * cleared before each test, so index 0 is always that test's first request.
 */
package com.pelvaro.microapps.script.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvaro.console.runner.common.client.ConsoleScriptFetchApiClient;
import com.pelvaro.console.runner.common.client.ConsoleScriptHttpClientBuilder;
import com.pelvaro.console.runner.common.context.auth.DummyScriptAuthStore;
import com.pelvaro.microapps.script.api.action.User;
import com.pelvaro.microapps.script.execution.ScriptEvaluatorTest.MemoryContextStore;
import com.pelvaro.microapps.script.execution.ScriptEvaluatorTest.MemoryDataStore;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegration;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * client.fetch / client.fetchSync of a script with the fetch-api classes, through the program's console client,
 * against a server on 127.0.0.1.
 */
class ScriptFetchTest {

    /**
     * Fixed JSON reply for /items; the first test maps it to the names "a" and "b", joined as
     * "a,b".
     */
    private static final String ITEMS = "{\"items\": [{\"name\": \"a\"}, {\"name\": \"b\"}]}";

    /**
     * Snapshot of one request; the body is read in full before the reply is written, so it is
     * available for assertions.
     */
    private record Received(String method, String uri, Headers headers, String body) {
    }

    /**
     * The server's handler thread appends to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private static final List<Received> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String baseUrl;
    private ConsoleScriptFetchApiClient client;
    private final MemoryDataStore dataStore = new MemoryDataStore();

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
            String path = exchange.getRequestURI().getPath();
            // The status is chosen by path alone, ignoring the query: /items gives 200, /echo
            // gives 201, and anything else gives 404 (e.g. /missing).
            int status = path.equals("/items") ? 200 : path.equals("/echo") ? 201 : 404;
            // /echo sends back the request body unchanged, so posting "hello" returns "hello".
            byte[] reply = (status == 200 ? ITEMS : status == 201 ? body : "no such thing").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", status == 200 ? "application/json" : "text/plain");
            exchange.getResponseHeaders().add("X-Tag", "one");
            // The exact byte length is declared so that the client reads a fixed-length body
            // rather than a chunked one.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void createClient() {
        // Requests left from the previous test would otherwise shift the indexes used in the
        // assertions.
        received.clear();
        // A new client is needed per test because runAction closes the client it uses.
        client = new ConsoleScriptHttpClientBuilder().setBaseUrl(baseUrl).setAuthStore(new DummyScriptAuthStore("test")).build();
    }

    private void runAction(String function) throws Exception {
        // %s is replaced by the action's function source; the columns id, status, ok and text
        // match the rows both scripts save.
        String script = """
                integration.define({
                  model: {tables: [{name: 'calls', columns: [{name: 'id', type: 'INTEGER', primaryKey: true},
                    {name: 'status', type: 'INTEGER'}, {name: 'ok', type: 'BOOLEAN'}, {name: 'text', type: 'STRING'}]}]},
                  actions: [{name: 'call', function: %s}]
                });
                """.formatted(function);
        // Both resources are closed when the action returns, in reverse order: the script first,
        // then the client.
        try (ConsoleScriptFetchApiClient closing = client;
             ScriptedIntegration si = ScriptEvaluator.create(script).setServiceClient(client).setDataStore(dataStore)
                     .setContextStore(new MemoryContextStore()).build().prepareExecutableScript()) {
            si.getAction("call").orElseThrow().executeAction(Map.of(), Map.of(), new User());
        }
    }

    @Test
    void fetchAndFetchSyncReturnResponses() throws Exception {
        runAction("""
                async ({client, dataStore}) => {
                  const headers = new Headers();
                  headers.append('Accept', 'application/json, text/plain');
                  headers.append('X-Trace', 'a');
                  headers.append('X-Trace', 'b');
                  const r1 = await client.fetch('/items?x=1&y=two', {headers});
                  const items = (await r1.json()).items.map(i => i.name).join();
                  const r2 = client.fetchSync(new Request('/echo', {method: 'post', headers: {'Content-Type': 'text/plain'}, body: 'hello'}));
                  const r3 = await client.fetch('/missing');
                  dataStore.save('calls', [
                    {id: 1, status: r1.status, ok: r1.ok, text: [items, r1.headers.get('content-type'), r1.headers.get('x-tag'), client.config.baseUrl].join('|')},
                    {id: 2, status: r2.status, ok: r2.ok, text: await r2.text()},
                    {id: 3, status: r3.status, ok: r3.ok, text: await r3.text()}]);
                }
                """);

        // Row 1's text joins the item names, the content-type and x-tag response headers (looked
        // up in lower case) and the configured base URL, with '|' between them.
        assertEquals(List.of(
                Map.of("id", 1, "status", 200, "ok", true, "text", "a,b|application/json|one|" + baseUrl),
                Map.of("id", 2, "status", 201, "ok", true, "text", "hello"),
                Map.of("id", 3, "status", 404, "ok", false, "text", "no such thing")), dataStore.rows.get("calls"));

        Received get = received.get(0);
        assertEquals("GET /items?x=1&y=two", get.method() + " " + get.uri());
        assertEquals(List.of("application/json, text/plain"), get.headers().get("Accept"));
        // The two appended X-Trace values arrive as one header value "a, b"; the server's Headers
        // normalizes key case, so "X-trace" finds it.
        assertEquals(List.of("a, b"), get.headers().get("X-trace"));
        Received post = received.get(1);
        // The script's lower-case 'post' reaches the server as POST.
        assertEquals("POST /echo hello", post.method() + " " + post.uri() + " " + post.body());
        // The assertion uses startsWith because a charset parameter may follow the media type.
        assertTrue(post.headers().getFirst("Content-Type").startsWith("text/plain"), post.headers()::toString);
    }

    @Test
    void sendsFormDataAndRefusesUnsupportedRequests() throws Exception {
        runAction("""
                async ({client, dataStore}) => {
                  const form = new FormData();
                  form.append('note', 'hi');
                  form.append('data', new Blob(['{"a":', '1}'], {type: 'application/json'}));
                  const r = await client.fetch('/echo', {method: 'PUT', body: form});
                  const errors = [];
                  for (const call of [() => client.fetchSync('/items', {credentials: 'include'}), () => client.fetchSync(),
                      () => client.fetch('/items', {method: 'TRACE'})]) {
                    try { await call(); } catch (e) { errors.push(e.message); }
                  }
                  dataStore.save('calls', [{id: 1, status: r.status, ok: r.ok, text: errors.join('|')}]);
                }
                """);

        Received put = received.get(0);
        assertEquals("PUT", put.method());
        assertTrue(put.headers().getFirst("Content-Type").startsWith("multipart/form-data"), put.headers()::toString);
        // (?s) lets '.' match across lines; each multipart part puts its value after a blank CRLF
        // line.
        assertTrue(put.body().matches("(?s).*name=\"note\".*\r\n\r\nhi\r\n.*"), put.body());
        // The two Blob pieces are concatenated into {"a":1}, and the Blob's type becomes the
        // part's Content-Type.
        assertTrue(put.body().matches("(?s).*Content-Type: application/json\r\n.*name=\"data\"\r\n\r\n\\{\"a\":1}\r\n.*"), put.body());
        // Only the PUT reaches the server; the three failing calls are refused before anything is
        // sent.
        assertEquals(1, received.size());

        // The messages follow the loop order: unsupported credentials, missing resource argument,
        // then the unknown TRACE method.
        assertEquals(Map.of("id", 1, "status", 201, "ok", true, "text", "Client 'init' argument is not valid. caused by: [The 'credentials' is not supported]"
                + "|Required parameter 'resource' is missing in call fetchSync(resource [, init])|Unknown operation TRACE"),
                dataStore.rows.get("calls").get(0));
    }
}
