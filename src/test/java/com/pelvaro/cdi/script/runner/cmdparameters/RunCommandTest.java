/*
 * End-to-end tests of the `run` command-line program. Each test writes JavaScript and JSON files
 * into a JUnit temporary directory and starts RunCommand.main in a child JVM. That directory is
 * the child's working directory and is also on its class path, and stdout and stderr go to files.
 * The tests then check the exit code (0 on success, 2 on failure), the output, and the requests
 * recorded by an in-process HttpServer that serves as the scripts' HTTP target. Only the target
 * and its two request lists are shared within a test, and the target is stopped after each test.
 */
package com.pelvaro.cdi.script.runner.cmdparameters;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelvaro.console.runner.common.utils.WorkingDirUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program {@code run} as a user does: {@link RunCommand#main} in a child JVM, on scripts written to a
 * temporary directory, with its HTTP targets on 127.0.0.1.
 */
class RunCommandTest {

    /** Surefire's fork sees only its booter jar in java.class.path; the test class path is in this property. */
    private static final String CLASS_PATH =
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    /**
     * The program prints a function's return value on stderr after this prefix, so the checks look
     * for the expected value right after it.
     */
    private static final String RESULT = "Script execution result: ";

    @TempDir
    Path dir;

    /**
     * Set by startTarget and stopped by stopTarget. It stays null in tests that need no target.
     */
    private HttpServer target;
    /** Requests the target received, each as "METHOD uri | Authorization | body". */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Arrival times, in the same order as received. Both lists are copy-on-write because the
     * handlers run on the server's thread pool.
     */
    private final List<Long> receivedAtMillis = new CopyOnWriteArrayList<>();

    @AfterEach
    void stopTarget() {
        if (target != null) {
            target.stop(0);
        }
    }

    @Test
    void runsAnAsyncFunctionOnceWithItsParameters() throws Exception {
        // The script's fetch('ping') resolves against the -u base URL and reaches this /ping
        // context.
        String url = startTarget(Map.of("/ping", exchange -> answer(exchange, 200, "pong")));
        write("main.js", "async function main({parameters, client}) {\n"
                + "  console.log('sum ' + (Number(parameters.a) + Number(parameters.b)));\n"
                + "  const reply = await client.fetch('ping');\n"
                + "  return {a: parameters.a, reply: await reply.text()};\n"
                + "}\n");

        // Parameters arrive as strings, a="1" and b="2", which is why the script converts them
        // with Number before adding: 1 + 2 prints "sum 3" on stdout.
        Run run = run("exec", "main.js", "-fn", "main", "-u", url, "--parameter", "a=1", "--parameter", "b=2");

        assertEquals(0, run.exit, run.err);
        assertTrue(run.out.contains("sum 3"), run.out);
        // The result object is printed with its string values quoted.
        assertTrue(run.err.contains(RESULT + "{a: \"1\", reply: \"pong\"}"), run.err);
    }

    @Test
    void configurationFileGivesUrlSecurityRateAndParametersAndCommandLineWins() throws Exception {
        // The configured baseUrl ends in /api, so the script's fetchSync('items') reaches
        // /api/items.
        String url = startTarget(Map.of("/api/items", exchange -> answer(exchange, 200, "[]")));
        write("config.json", "{\"baseUrl\": \"" + url + "/api\",\n"
                + " \"security\": {\"type\": \"BASIC\", \"username\": \"user\", \"password\": \"pass\"},\n"
                + " \"rateLimiting\": {\"rateLimit\": 60, \"rateLimitTimeUnit\": \"MINUTE\"},\n"
                + " \"executionParametersValues\": {\"mode\": \"file\", \"extra\": \"x\"}}");
        // Cut off mid-value so that loading it fails as malformed JSON.
        write("broken.json", "{\"baseUrl\": ");
        write("main.js", "function main({parameters, client}) {\n"
                + "  for (let i = 0; i < 3; i++) client.fetchSync('items');\n"
                + "  return [parameters.mode, parameters.extra, client.config.baseUrl].join(' ');\n"
                + "}\n");
        // Started without waiting, so these two child JVMs run alongside the main run; assertFails
        // collects them at the end.
        Run missing = start("exec", "main.js", "-fn", "main", "-c", "nowhere.json");
        Run malformed = start("exec", "main.js", "-fn", "main", "-c", "broken.json");

        // mode=cli on the command line replaces the file's mode, while extra still comes from the
        // file.
        Run run = run("exec", "main.js", "-fn", "main", "-c", "config.json", "--parameter", "mode=cli");

        assertEquals(0, run.exit, run.err);
        assertTrue(run.err.contains(RESULT + "cli x " + url + "/api"), run.err);
        // The Basic Authorization header that the configured username and password produce.
        String basic = "Basic dXNlcjpwYXNz";
        // Exactly three requests; each carries the Basic header and an empty body.
        assertEquals(List.of("GET /api/items | " + basic + " | ", "GET /api/items | " + basic + " | ",
                "GET /api/items | " + basic + " | "), received);
        // 60 a minute: after a burst of one second's requests, one a second
        assertSpanAtLeast(900);

        // A missing file and an unparsable file both end with exit code 2 and their own message.
        assertFails(missing, "Configuration file 'nowhere.json' not found");
        assertFails(malformed, "Failed to load configuration: broken.json");
    }

    @Test
    void dataStoreKeepsValuesForTheRunOrInAFileForTheNextRun() throws Exception {
        // Counts the runs in the data store. The key 'last:run' contains a colon, and 'temp' is
        // saved and then deleted, so it reads back undefined.
        write("count.js", "function main({dataStore}) {\n"
                + "  const count = dataStore.get('count');\n"
                + "  dataStore.save('count', count === undefined ? 1 : Number(count) + 1);\n"
                + "  const last = dataStore.get('last:run');\n"
                + "  dataStore.save('last:run', 'run:' + dataStore.get('count'));\n"
                + "  dataStore.save('temp', 'x');\n"
                + "  dataStore.delete('temp');\n"
                + "  return 'count=' + dataStore.get('count') + ' temp=' + dataStore.get('temp') + ' last=' + last;\n"
                + "}\n");
        // Stores to the file store/data.txt under the temporary directory. The URL is never
        // contacted, but a base URL must be given, since its absence fails the run.
        String[] fileStore = {"exec", "count.js", "-fn", "main", "-u", "http://127.0.0.1:1",
                "-dst", "FILE", "-od", "store", "-sf", "data.txt"};
        // Without -dst, the store logs each save and delete on stderr and keeps nothing between
        // runs. It runs alongside the file runs, which run one after the other because the second
        // reads what the first wrote.
        Run console = start("exec", "count.js", "-fn", "main", "-u", "http://127.0.0.1:1");
        Run first = run(fileStore);
        Run second = run(fileStore);
        console.finish();

        assertEquals(0, console.exit, console.err);
        assertTrue(console.err.contains(RESULT + "count=1 temp=undefined last=undefined"), console.err);
        assertTrue(console.err.contains("Saved data with Key: count and Value: 1"), console.err);
        assertTrue(console.err.contains("Deleted data for Key: temp and Value: x"), console.err);

        assertEquals(0, first.exit, first.err);
        assertTrue(first.err.contains(RESULT + "count=1 temp=undefined last=undefined"), first.err);
        assertEquals(0, second.exit, second.err);
        // a key with the separator in it comes back whole in the next run
        assertTrue(second.err.contains(RESULT + "count=2 temp=undefined last=run:1"), second.err);
        // One "key:value" line per entry, with the colon inside the key escaped by a backslash.
        // temp is gone, and after the second run count is 2 and last:run is run:2.
        assertEquals(List.of("count:2", "last\\:run:run:2"), Files.readAllLines(dir.resolve("store/data.txt")));
    }

    @Test
    void scriptCallsHttpWithOAuth2ContextRetriesAndFormData() throws Exception {
        // Counts calls to /api/flaky. The first gets 503 and later ones 200, so exactly two calls
        // means one retry.
        AtomicInteger flakyCalls = new AtomicInteger();
        // /api/secure accepts only the token that /token hands out, so the stored token gets a
        // 401.
        String url = startTarget(Map.of(
                "/api/secure", exchange -> answer(exchange,
                        "Bearer fresh-token".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401,
                        "{\"name\": \"secret\"}"),
                "/token", exchange -> answer(exchange, 200,
                        "{\"access_token\": \"fresh-token\", \"token_type\": \"Bearer\", \"expires_in\": 3600}"),
                "/api/flaky", exchange -> answer(exchange, flakyCalls.getAndIncrement() == 0 ? 503 : 200, "recovered"),
                "/api/upload", exchange -> answer(exchange, 200, "")));
        // The file's baseUrl points at a port nothing serves, which shows that -u wins. The
        // security context holds a stored access token and a refresh token r1.
        write("config.json", "{\"baseUrl\": \"http://127.0.0.1:1/unused\", \"security\": {\"type\": \"OAUTH2\",\n"
                + " \"grantType\": \"CLIENT_CREDENTIALS\", \"clientId\": \"id\", \"clientSecret\": \"secret\",\n"
                + " \"tokenUrl\": \"" + url + "/token\",\n"
                + " \"securityContext\": {\"accessToken\": \"stored-token\", \"refreshToken\": \"r1\", \"tokenType\": \"Bearer\"}}}");
        write("http.js", "async function main({client}) {\n"
                + "  const secure = await client.fetch('secure', {headers: new Headers({Accept: 'application/json'})});\n"
                + "  console.log('secure', secure.status, secure.ok, secure.headers.get('content-type'), (await secure.json()).name);\n"
                + "  const flaky = client.fetchSync(new Request('flaky'));\n"
                + "  console.log('flaky', flaky.status, await flaky.text());\n"
                + "  const missing = client.fetchSync('missing');\n"
                + "  console.log('missing', missing.status, missing.ok);\n"
                + "  const form = new FormData();\n"
                + "  form.append('note', 'hello');\n"
                + "  form.append('doc', new Blob(['blob-text'], {type: 'text/plain'}));\n"
                + "  console.log('upload', client.fetchSync('upload', {method: 'POST', body: form}).status);\n"
                + "  return client.config.baseUrl;\n"
                + "}\n");

        Run run = run("exec", "http.js", "-fn", "main", "-c", "config.json", "-u", url + "/api");

        assertEquals(0, run.exit, run.err);
        assertTrue(run.out.contains("secure 200 true application/json secret"), run.out);
        assertTrue(run.out.contains("flaky 200 recovered"), run.out);
        assertTrue(run.out.contains("missing 404 false"), run.out);
        assertTrue(run.out.contains("upload 200"), run.out);
        // -u wins over the file's baseUrl
        assertTrue(run.err.contains(RESULT + url + "/api"), run.err);
        // the stored token is refused: the 401 drops it, the refresh token gets a new one, which is printed
        assertTrue(received.get(0).startsWith("GET /api/secure | Bearer stored-token"), received.toString());
        // The token request carries no Authorization header, which answer records as "null", and
        // its body holds the stored refresh token.
        assertTrue(received.get(1).startsWith("POST /token | null | "), received.toString());
        assertTrue(received.get(1).contains("refresh_token=r1"), received.toString());
        assertTrue(received.get(2).startsWith("GET /api/secure | Bearer fresh-token"), received.toString());
        // Because the token was refreshed, the program prints the security context on stderr.
        assertTrue(run.err.contains("--- Context 'security' content ---"), run.err);
        assertEquals(2, flakyCalls.get());
        // The upload is the last request. It is multipart, with both form parts, and still uses
        // the fresh token.
        String upload = received.get(received.size() - 1);
        assertTrue(upload.startsWith("POST /api/upload | Bearer fresh-token"), upload);
        assertTrue(upload.contains("name=\"note\"") && upload.contains("hello"), upload);
        assertTrue(upload.contains("name=\"doc\"") && upload.contains("blob-text"), upload);
    }

    @Test
    void rateLimitSpacesTheRequestsOfTheScript() throws Exception {
        String url = startTarget(Map.of("/item", exchange -> answer(exchange, 200, "{}")));
        write("burst.js", "async function main({client}) {\n"
                + "  const replies = await Promise.all([1, 2, 3, 4, 5].map(() => client.fetch('item')));\n"
                + "  return replies.map(reply => reply.status).join(',');\n"
                + "}\n");

        // Five requests are started at once with a limit of two per second.
        Run run = run("exec", "burst.js", "-fn", "main", "-u", url, "-rl", "2", "-rltu", "SECOND");

        assertEquals(0, run.exit, run.err);
        assertTrue(run.err.contains(RESULT + "200,200,200,200,200"), run.err);
        // None of the five is dropped; each reaches the target.
        assertEquals(5, received.size());
        // after a burst of one second's requests (the 1st to 3rd), the 4th and 5th come half a second apart
        assertSpanAtLeast(900);
    }

    @Test
    void eventsAreLoggedWithTheIntegrationAndBadPayloadsRefused() throws Exception {
        // Pushes an object, a JSON string, a payload that already has an "integration" field, and
        // a string that is not JSON. The last two must be rejected, and the script logs the errors
        // it catches.
        write("events.js", "async function main({platform}) {\n"
                + "  await platform.pushEvent('order.created', {id: 7});\n"
                + "  await platform.pushEvent('order.raw', '{\"id\": 8}');\n"
                + "  for (const payload of [{integration: 'mine'}, 'not json']) {\n"
                + "    try {\n"
                + "      await platform.pushEvent('order.bad', payload);\n"
                + "    } catch (e) {\n"
                + "      console.log('refused: ' + e.message);\n"
                + "    }\n"
                + "  }\n"
                + "}\n");

        // No HTTP target is needed; pushed events are logged on stderr.
        Run run = run("exec", "events.js", "-fn", "main", "-u", "http://127.0.0.1:1");

        assertEquals(0, run.exit, run.err);
        // The program appends an "integration" object after the payload's own fields.
        String integration = "\"integration\":{\"id\":\"70da0890-f4e2-4168-83f4-3e663f91a067\"";
        assertTrue(run.err.contains("\"es\":\"Título de integración\""), run.err);
        assertTrue(run.err.contains("\"eventType\":\"order.created\",\"payload\":{\"id\":7," + integration), run.err);
        assertTrue(run.err.contains("\"eventType\":\"order.raw\",\"payload\":{\"id\":8," + integration), run.err);
        // Refused events leave nothing in the log.
        assertFalse(run.err.contains("order.bad"), run.err);
        assertTrue(run.out.contains("refused: Event payload already contains reserved field \"integration\"."), run.out);
        assertTrue(run.out.contains("refused: Failed to push event, expecting JS Object or valid JSON object, "
                + "but received: \"not json\""), run.out);
    }

    @Test
    void webhookServerAnswersEachRequestWithTheFunctionResult() throws Exception {
        // Counts hits in the data store and spends statements in an empty loop. It returns a
        // status code, a list of headers and a JSON body; JSON.stringify drops undefined fields,
        // so absent values leave no key.
        write("hook.js", "function onRequest({parameters, dataStore}) {\n"
                + "  const hits = Number(dataStore.get('hits') || 0) + 1;\n"
                + "  dataStore.save('hits', hits);\n"
                + "  for (let i = 0; i < 400; i++) {}\n"
                + "  return {statusCode: 201, headers: [{name: 'X-Hits', value: String(hits)}],\n"
                + "    body: JSON.stringify({x: parameters.queryStrings.x, h: parameters.requestHeaders['X-Hdr'],\n"
                + "      body: parameters.requestBody, fixed: parameters.fixed})};\n"
                + "}\n");
        // A port found free just before the server starts.
        int port = freePort();
        // the statement limit counts per request: three requests together run past it
        Run server = start("exec", "hook.js", "-fn", "onRequest", "-u", "http://127.0.0.1:1", "--port", String.valueOf(port),
                "--parameter", "fixed=f", "-dst", "FILE", "-od", ".", "-sf", "hooks.txt", "--statement-limit", "1000");
        try {
            // Waits until the server accepts connections before sending requests.
            awaitListening(server, port);
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            String base = "http://127.0.0.1:" + port;

            HttpResponse<String> get = http.send(HttpRequest.newBuilder(URI.create(base + "/webhook?x=1"))
                    .header("X-Hdr", "h1").build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create(base + "/webhook?x=2"))
                    .POST(HttpRequest.BodyPublishers.ofString("payload")).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> later = http.send(HttpRequest.newBuilder(URI.create(base + "/webhook?x=3")).build(),
                    HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> repeated = http.send(HttpRequest.newBuilder(URI.create(base + "/webhook?x=4&x=5"))
                    .header("X-Hdr", "h4").header("X-Hdr", "h5").build(), HttpResponse.BodyHandlers.ofString());
            // No handler serves /other, so the server answers 501.
            HttpResponse<String> other = http.send(HttpRequest.newBuilder(URI.create(base + "/other")).build(),
                    HttpResponse.BodyHandlers.ofString());

            assertEquals(201, get.statusCode());
            assertEquals("1", get.headers().firstValue("X-Hits").orElse(null));
            // A GET has no request body, so the "body" key is missing from the JSON.
            assertEquals("{\"x\":\"1\",\"h\":\"h1\",\"fixed\":\"f\"}", get.body());
            assertEquals("{\"x\":\"2\",\"body\":\"payload\",\"fixed\":\"f\"}", post.body());
            // the POST body does not stay in the parameters
            assertEquals("{\"x\":\"3\",\"fixed\":\"f\"}", later.body());
            // The third request sees hits 3. The fourth sees 4, which is the value the file keeps.
            assertEquals("3", later.headers().firstValue("X-Hits").orElse(null));
            // a repeated query parameter or header gets its values joined
            assertEquals("{\"x\":\"4,5\",\"h\":\"h4, h5\",\"fixed\":\"f\"}", repeated.body());
            assertEquals(501, other.statusCode());
        } finally {
            server.process.destroy();
            // Waiting for the end of the process means hooks.txt is complete before it is read.
            server.finish();
        }
        // the file data store is written when the process is stopped
        assertEquals(List.of("hits:4"), Files.readAllLines(dir.resolve("hooks.txt")), server.err);
    }

    @Test
    void scriptHelpersLoadLibrariesAndGiveRandomValues() throws Exception {
        // Written under the temporary directory, which is both the child's working directory and
        // on its class path, so library.load('greeter') can find it.
        write("script/library/js/greeter.js", "var require = name => ({hello: who => 'hello ' + who});\n");
        write("helpers.js", "function main() {\n"
                + "  try {\n"
                + "    library.load('unknown-lib');\n"
                + "  } catch (e) {\n"
                + "    console.log('load failed: ' + e.message);\n"
                + "  }\n"
                + "  const bytes = crypto.getRandomValues(new Uint8Array(32));\n"
                + "  console.log('random ' + (bytes.length === 32 && bytes.some(b => b !== 0)));\n"
                + "  return library.load('greeter').hello('you');\n"
                + "}\n");

        Run run = run("exec", "helpers.js", "-fn", "main", "-u", "http://127.0.0.1:1");

        assertEquals(0, run.exit, run.err);
        assertTrue(run.out.contains("load failed: Unable to load library: unknown-lib"), run.out);
        assertTrue(run.out.contains("random true"), run.out);
        assertTrue(run.err.contains(RESULT + "hello you"), run.err);
    }

    @Test
    void statementLimitStopsARunawayScript() throws Exception {
        // Never ends by itself, so only the statement limit can stop it.
        write("loop.js", "function main() {\n  let i = 0;\n  while (true) {\n    i++;\n  }\n}\n");

        Run run = run("exec", "loop.js", "-fn", "main", "-u", "http://127.0.0.1:1", "--statement-limit", "1000");

        // Going past the limit ends the run with exit code 2, like other failures.
        assertEquals(2, run.exit, run.err);
        assertTrue(run.err.contains("Statement count limit of 1000 exceeded"), run.err);
    }

    @Test
    void debuggersOpenTheirPortsAndWait() throws Exception {
        write("main.js", "function main() {\n  return 1;\n}\n");
        // Counts the debuggers actually tested, so the test can be skipped when both ports are
        // busy.
        int checked = 0;
        // Each debugger option uses a fixed port: --dap 9230 and --debug 9229.
        for (Map.Entry<String, Integer> debugger : Map.of("--dap", 9230, "--debug", 9229).entrySet()) {
            if (!isFree(debugger.getValue())) {
                continue; // the port is fixed by the program: skip when something else holds it
            }
            Run run = start("exec", "main.js", "-fn", "main", "-u", "http://127.0.0.1:1", debugger.getKey());
            try {
                // Waits until the address is printed. 300 ms later the process must still be
                // alive, since it waits for a debugger instead of running main to the end, and its
                // port must accept a connection.
                awaitOutput(run, "127.0.0.1:" + debugger.getValue());
                Thread.sleep(300);
                assertTrue(run.process.isAlive(), "the program waits for a debugger");
                awaitListening(run, debugger.getValue());
            } finally {
                // The process would wait forever, so it is killed before finish collects its
                // output.
                run.process.destroyForcibly();
                run.finish();
            }
            checked++;
        }
        // Marks the test as skipped, not passed, when neither port could be tested.
        assumeTrue(checked > 0, "ports 9229 and 9230 are taken");
    }

    @Test
    void helpVersionArgumentFilesAndErrors() throws Exception {
        write("ok.js", "function main({parameters}) {\n  return 'hello ' + parameters.who;\n}\n");
        // Read by "@args.txt" below, with one option per line, so the run gets its script, URL and
        // parameter from the file.
        write("args.txt", "exec ok.js -fn main\n--url http://127.0.0.1:1\n--parameter who=argfile\n");
        // Whitespace only, which counts as an empty script.
        write("empty.js", "  \n");
        write("syntax.js", "function main() {\n  return 1 +;\n}\n");
        write("throws.js", "function main() {\n  throw new Error('sync boom');\n}\n");
        write("rejects.js", "async function main() {\n  await null;\n  throw new Error('async boom');\n}\n");
        String url = "http://127.0.0.1:1";
        // All child JVMs start at once and are collected by finish in the checks, so they run in
        // parallel.
        Run help = start("--help");
        Run execHelp = start("exec", "--help");
        Run version = start("--version");
        Run argFile = start("@args.txt");
        Run missing = start("exec", "missing.js", "-fn", "main", "-u", url);
        Run empty = start("exec", "empty.js", "-fn", "main", "-u", url);
        Run noUrl = start("exec", "ok.js", "-fn", "main");
        Run syntax = start("exec", "syntax.js", "-fn", "main", "-u", url);
        Run throwing = start("exec", "throws.js", "-fn", "main", "-u", url);
        Run rejecting = start("exec", "rejects.js", "-fn", "main", "-u", url);
        Run undefinedFunction = start("exec", "ok.js", "-fn", "absent", "-u", url);

        assertEquals(0, help.finish().exit);
        assertTrue(help.out.contains("Usage: run") && help.out.contains("execution, exec"), help.out);
        assertEquals(0, execHelp.finish().exit);
        assertTrue(execHelp.out.contains("--function-name") && execHelp.out.contains("--port"), execHelp.out);
        assertEquals(0, version.finish().exit);
        assertEquals("0.2", version.out.trim());
        assertEquals(0, argFile.finish().exit, argFile.err);
        assertTrue(argFile.err.contains(RESULT + "hello argfile"), argFile.err);

        assertFails(missing, "File 'missing.js' not found");
        assertTrue(missing.err.contains("Usage:"), missing.err);
        assertFails(empty, "Script cannot be empty");
        assertFails(noUrl, "Base URL is missing");
        assertFails(syntax, "syntax.js");
        assertTrue(syntax.err.contains("syntax.js:2"), syntax.err);
        assertFails(throwing, "sync boom");
        assertFails(rejecting, "async boom");
        assertFails(undefinedFunction, "Function 'absent' is not defined");
    }

    @Test
    void workDirFilesStayInTheWorkDir() {
        // The path inside the work directory is normalized, so "contexts/../contexts" stays inside
        // and is kept, while a path that climbs out throws.
        Path workDir = Path.of("./work");

        assertEquals(Path.of("work/contexts/security.json"),
                WorkingDirUtils.prepareWorkingDirectoryPath(workDir, Path.of("contexts/../contexts/security.json")));
        assertThrows(IllegalArgumentException.class,
                () -> WorkingDirUtils.prepareWorkingDirectoryPath(workDir, Path.of("../security.json")));
    }

    /**
     * Waits for the run, then requires exit code 2 and the message on stderr.
     */
    private static void assertFails(Run run, String message) throws Exception {
        assertEquals(2, run.finish().exit, run.err);
        assertTrue(run.err.contains(message), run.err);
    }

    /**
     * Time between the first and last recorded request. With a rate limit, this must be at least
     * the given span.
     */
    private void assertSpanAtLeast(long millis) {
        long span = receivedAtMillis.get(receivedAtMillis.size() - 1) - receivedAtMillis.get(0);
        assertTrue(span >= millis, "the requests came within " + span + " ms");
    }

    /**
     * Creates parent directories, which nested paths such as script/library/js need.
     */
    private void write(String name, String content) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Binds the loopback address on a free port. The cached thread pool lets concurrent requests,
     * such as the five at once in the rate-limit test, be answered in parallel. Contexts match by
     * path prefix, and a path with no matching context gets a 404 from the server.
     */
    private String startTarget(Map<String, HttpHandler> handlers) throws IOException {
        target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        handlers.forEach(target::createContext);
        target.setExecutor(Executors.newCachedThreadPool());
        target.start();
        return "http://127.0.0.1:" + target.getAddress().getPort();
    }

    /** Records the request and answers it with a JSON or text body. */
    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        // The request body is read before answering. The Authorization header is recorded as
        // "null" when absent.
        String requestBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        receivedAtMillis.add(System.currentTimeMillis());
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                + exchange.getRequestHeaders().getFirst("Authorization") + " | " + requestBody);
        byte[] bytes = body.getBytes(UTF_8);
        // A body starting with "{" is labelled JSON; any other body is labelled plain text.
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        // A length of -1 tells HttpExchange that the response has no body, which is what an empty
        // string needs.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Binds port 0, returns the port the system chose and closes the socket, so the port is free
     * again for the child.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries to connect every 100 ms for up to 30 s. If the child has already ended, the test fails
     * at once and shows the child's stderr.
     */
    private static void awaitListening(Run run, int port) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                if (!run.process.isAlive()) {
                    fail("the program ended: " + run.finish().err);
                }
                Thread.sleep(100);
            }
        }
        fail("nothing listens on port " + port);
    }

    private static void awaitOutput(Run run, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Reads both output files on each pass, since the text may appear on either stream.
        while (!(Files.readString(run.outFile) + Files.readString(run.errFile)).contains(text)) {
            if (!run.process.isAlive() || System.currentTimeMillis() > deadline) {
                fail("no '" + text + "' in the output: " + run.finish().err);
            }
            Thread.sleep(100);
        }
    }

    private Run run(String... args) throws Exception {
        return start(args).finish();
    }

    /** Starts RunCommand's main in a child JVM in the temporary directory, which is also on its class path. */
    private Run start(String... args) throws IOException {
        // Uses the same Java installation as the test. The property turns off the polyglot
        // engine's interpreter-only warning, and the temporary directory comes first on the class
        // path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dpolyglot.engine.WarnInterpreterOnly=false", "-cp", dir + File.pathSeparator + CLASS_PATH,
                RunCommand.class.getName()));
        command.addAll(List.of(args));
        // Output files get generated names in the temporary directory, so they cannot overwrite
        // the test's scripts.
        Path out = Files.createTempFile(dir, "run", ".out");
        Path err = Files.createTempFile(dir, "run", ".err");
        // The working directory is the temporary directory, so relative script and configuration
        // paths resolve there.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        return new Run(process, out, err);
    }

    /** A child JVM; its exit code and output once it has ended. */
    private static final class Run {
        final Process process;
        final Path outFile;
        final Path errFile;
        /**
         * exit, out and err are set only by finish.
         */
        int exit;
        String out;
        String err;

        Run(Process process, Path outFile, Path errFile) {
            this.process = process;
            this.outFile = outFile;
            this.errFile = errFile;
        }

        Run finish() throws IOException, InterruptedException {
            // Waits up to 60 s. A child still running then is killed, and the test fails with what
            // the child wrote to stderr so far.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("the program did not end: " + Files.readString(errFile));
            }
            exit = process.exitValue();
            out = Files.readString(outFile);
            err = Files.readString(errFile);
            return this;
        }
    }
}
