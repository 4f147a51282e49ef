/*
 * Runs a JAX-WS Hello endpoint on a local JDK HttpServer and calls it through a WebServiceClient
 * subclass, checking the answer, the credentials that reached the wire and the monitor entries.
 * publish starts a fresh server on a free port before each test and stop tears it down after. A
 * capture filter on the /hello context stores the last Authorization header and SOAP envelope in
 * volatile fields, which the tests and field() read once a blocking call returns. client() points
 * at that server, while the timeout test reroutes its port to a socket that never answers.
 */
package com.ixsarex.services.common.ws;

import static org.junit.jupiter.api.Assertions.*;

import com.examples.wsdl.helloservice_wsdl.HelloPortType;
import com.ixsarex.services.common.client.http.HttpMethod;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.MonitorEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

class WebServiceClientTest {
    /**
     * The endpoint annotation and the client's service QName both use this namespace, so both name
     * the same service.
     */
    private static final String NS = "http://www.examples.com/wsdl/HelloService.wsdl";
    /**
     * The WS-Security UsernameToken profile URI; the password type is this URI followed by
     * #PasswordText or #PasswordDigest, as the second test checks.
     */
    private static final String PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";

    @WebService(endpointInterface = "com.examples.wsdl.helloservice_wsdl.HelloPortType", targetNamespace = NS,
            serviceName = "Hello_Service", portName = "Hello_Port")
    public static class HelloEndpoint implements HelloPortType {
        @Override
        public String sayHello(String firstName) {
            // This input makes the endpoint answer with a SOAP fault, which the first test uses
            // for the error path and its 500 monitor entry.
            if (firstName.equals("boom")) {
                throw new IllegalArgumentException("no boom here");
            }
            return "Hello " + firstName;
        }
    }

    /** A connector author's client of the Hello service. */
    static class HelloClient extends WebServiceClient<HelloPortType> {
        HelloClient(WsConfig config, ServiceMonitor monitor) throws MalformedURLException {
            super(LoggerFactory.getLogger(HelloClient.class), config, Schedulers.boundedElastic(), "hello",
                    new QName(NS, "Hello_Service"), HelloPortType.class, monitor);
        }

        Mono<String> sayHello(String name) {
            // loadSingle takes the port call and the operation name; as the tests show, the answer
            // arrives as a Mono and a fault arrives as a WebServiceException carrying the
            // endpoint's message.
            return loadSingle(port -> port.sayHello(name), "sayHello");
        }
    }

    /**
     * The monitor may add entries from the thread that runs the call while the test thread reads
     * them, so a copy-on-write list is used.
     */
    private final List<MonitorEntry> entries = new CopyOnWriteArrayList<>();
    /** What the endpoint received last: its Authorization header and its SOAP envelope. */
    private volatile String authorization;
    /**
     * Both fields are written on the server's handler thread and read on the test thread, hence
     * volatile.
     */
    private volatile String envelope;
    private HttpServer server;
    private Endpoint endpoint;

    @BeforeEach
    void publish() throws Exception {
        // Port 0 lets the system pick a free port, and client() reads the real port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        HttpContext context = server.createContext("/hello");
        // A before-handler filter sees each request before the JAX-WS handler bound to the same
        // context.
        context.getFilters().add(Filter.beforeHandler("capture", exchange -> {
            try {
                // Reading the body consumes the request stream.
                byte[] body = exchange.getRequestBody().readAllBytes();
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                envelope = new String(body, StandardCharsets.UTF_8);
                // The endpoint gets a fresh stream over the same bytes; without it, it would parse
                // an empty request.
                exchange.setStreams(new ByteArrayInputStream(body), null);
            } catch (IOException e) {
                // The filter lambda cannot throw the checked IOException, so it is wrapped.
                throw new UncheckedIOException(e);
            }
        }));
        endpoint = Endpoint.create(new HelloEndpoint());
        // Publishing on an HttpContext binds the endpoint to this server instead of starting a
        // server of its own.
        endpoint.publish(context);
    }

    @AfterEach
    void stop() {
        endpoint.stop();
        // Zero means the server does not wait for exchanges still in progress.
        server.stop(0);
    }

    /**
     * The component names match the WsConfig getters, so the record accessors implement the
     * interface.
     */
    record Config(String getUrl, String getUserName, String getPassword, WsConfig.AuthType getAuthType) implements WsConfig {
    }

    private HelloClient client(WsConfig.AuthType authType) throws MalformedURLException {
        // entries::add serves as the ServiceMonitor, so each entry the client reports lands in the
        // list in call order.
        return new HelloClient(new Config("http://127.0.0.1:" + server.getAddress().getPort(), "joe", "s3cret", authType), entries::add);
    }

    /** The text of the UsernameToken field received by the endpoint. */
    private String field(String name) {
        // Matches an optional namespace prefix, the element name as a whole word and any
        // attributes, then captures the text up to the next tag; for example "<wsse:Nonce
        // EncodingType=\"x\">abc<" gives "abc". It returns null when the element is absent.
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "\\b[^>]*>([^<]*)<").matcher(envelope);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    void soapCallWithBasicCredentialsIsAnsweredAndMonitored() throws Exception {
        HelloClient client = client(WsConfig.AuthType.BASIC);

        assertEquals("Hello Ann", client.sayHello("Ann").block());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("joe:s3cret".getBytes(StandardCharsets.UTF_8)), authorization);
        // With BASIC the credentials travel only in the HTTP header, so the envelope holds no
        // UsernameToken.
        assertNull(field("Username"));

        WebServiceException error = assertThrows(WebServiceException.class, () -> client.sayHello("boom").block());
        assertTrue(error.getMessage().contains("no boom here"), error.getMessage());

        // Index 0 is the successful call and index 1 the faulted one, in the order they ran.
        HttpRequestEntry ok = (HttpRequestEntry) entries.get(0);
        HttpRequestEntry failed = (HttpRequestEntry) entries.get(1);
        assertEquals(List.of(HttpMethod.POST, OperationTelemetry.Protocol.SOAP, 200), List.of(ok.getMethod(), ok.getProtocol(), ok.getStatus()));
        assertEquals(500, failed.getStatus());
        assertTrue(failed.getError().contains("no boom here"));
    }

    @Test
    void wsSecurityUsernameTokenCarriesTheCredentials() throws Exception {
        // SECURITY_HEADER puts the credentials into the envelope as plain text and sends no
        // Authorization header.
        assertEquals("Hello Ann", client(WsConfig.AuthType.SECURITY_HEADER).sayHello("Ann").block());
        assertEquals(List.of("joe", "s3cret"), List.of(field("Username"), field("Password")));
        assertTrue(envelope.contains(PROFILE + "#PasswordText"), envelope);
        assertNull(authorization);

        assertEquals("Hello Bob", client(WsConfig.AuthType.SECURITY_HEADER_PASSWORD_DIGEST).sayHello("Bob").block());
        assertEquals("joe", field("Username"));
        // With a digest the password itself must not appear anywhere in the envelope.
        assertTrue(envelope.contains(PROFILE + "#PasswordDigest") && !envelope.contains("s3cret"), envelope);
        // The expected digest is Base64(SHA-1(nonce bytes + created + password)), rebuilt from the
        // fields the endpoint received; the nonce travels Base64-encoded, so it is decoded before
        // hashing.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(field("Nonce")));
        sha1.update(field("Created").getBytes(StandardCharsets.UTF_8));
        sha1.update("s3cret".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), field("Password"));
    }

    /**
     * No auth type is given here, and the read timeout is cut to 500 ms so the test fails fast.
     */
    record ImpatientConfig(String getUrl, String getUserName, String getPassword) implements WsConfig {
        @Override
        public int getReadTimeoutMs() {
            return 500;
        }
    }

    @Test
    void aServerThatNeverAnswersRunsIntoTheReadTimeout() throws Exception {
        // With backlog 1 on loopback, the socket takes the connection but never reads or answers,
        // so the client waits until its read timeout fires.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The config URL still names the real server, and the initializePort override then
            // redirects this client's port.
            HelloClient client = new HelloClient(new ImpatientConfig("http://127.0.0.1:" + server.getAddress().getPort(), "joe", "s3cret"), entries::add) {
                @Override
                protected HelloPortType initializePort(Class<HelloPortType> portClass, Service service) {
                    // The endpoint address is overwritten in the request context after the base
                    // class has set up the port.
                    HelloPortType port = super.initializePort(portClass, service);
                    ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                            "http://127.0.0.1:" + silent.getLocalPort() + "/hello");
                    return port;
                }
            };
            // The 10 s bound on block makes a missing read timeout fail the test instead of
            // hanging it; the 500 ms timeout fires well before.
            WebServiceException error = assertThrows(WebServiceException.class, () -> client.sayHello("Ann").block(Duration.ofSeconds(10)));
            assertTrue(error.getMessage().contains("Read timed out"), error.getMessage());
        }
    }
}
