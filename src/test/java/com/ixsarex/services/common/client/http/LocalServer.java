/*
 * Starts an HTTP server on loopback during construction, on a port the operating system picks.
 * Each exchange is read in full, appended to a thread-safe list, and answered from the handler's
 * Reply on threads of a cached pool. Tests call url() to point a client at it, then inspect
 * requests() or last(). Calling close stops the server at once and interrupts the pool.
 */
package com.ixsarex.services.common.client.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** An HTTP endpoint for tests on 127.0.0.1, ephemeral port: records each request and answers it through a handler. */
public final class LocalServer implements AutoCloseable {

    public record Request(String method, URI uri, Headers headers, byte[] body) {
        public String header(String name) {
            // Returns the first value of the header, or null when the request has none.
            return headers.getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** headers: name, value, name, value... */
    public record Reply(int status, String contentType, byte[] body, String... headers) {
        public static Reply of(int status, String contentType, String body, String... headers) {
            // The body is encoded as UTF-8. The optional headers are flat name-value pairs that
            // are passed through unchanged.
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
        }

        public static Reply json(int status, String json) {
            return of(status, "application/json", json);
        }
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public LocalServer(Function<Request, Reply> handler) throws IOException {
        server.createContext("/", exchange -> {
            // Try-with-resources closes the exchange once the reply is written, even when the
            // handler throws.
            try (exchange) {
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
                requests.add(request);
                Reply reply = handler.apply(request);
                // A trailing name without a value is ignored because i + 1 must stay in range. For
                // example, three strings give only one header.
                for (int i = 0; i + 1 < reply.headers().length; i += 2) {
                    exchange.getResponseHeaders().add(reply.headers()[i], reply.headers()[i + 1]);
                }
                if (reply.contentType() != null) {
                    exchange.getResponseHeaders().add("Content-Type", reply.contentType());
                }
                boolean noBody = reply.body().length == 0 || "HEAD".equals(request.method());
                // A length of -1 tells HttpServer that no body follows. It is used for HEAD
                // requests and for empty reply bodies.
                exchange.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
                exchange.getResponseBody().write(noBody ? new byte[0] : reply.body());
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return requests;
    }

    public Request last() {
        // Throws IndexOutOfBoundsException when no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress, and shutdownNow
        // then interrupts the pool threads.
        server.stop(0);
        executor.shutdownNow();
    }
}
