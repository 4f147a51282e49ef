/*
 * Collects settings through chained setters, and build() wires them into a
 * ConsoleScriptFetchApiClient. It first creates an HTTP client provider: a pooled Apache-based
 * Jersey client with fixed limits, optional NTLM credentials and multipart support. It then builds
 * a RestClient over that client with request authentication, an error handler and an optional rate
 * limiter. One authentication instance is shared by the RestClient, the error handler and the
 * retry policy, so a 401 that invalidates its context and the following retry act on the same
 * state.
 */
package com.pelvaro.console.runner.common.client;

import com.pelvaro.console.runner.common.config.auth.ConsoleOAuth2Configuration;
import com.pelvaro.console.runner.common.context.auth.RecoverableAuthStore;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.ScriptFetchApiClientConfig;
import com.ixsarex.services.common.client.http.ApacheClientBuilder;
import com.ixsarex.services.common.client.http.HttpClientConfig;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.common.client.http.error.HttpErrorHandler;
import com.ixsarex.services.common.client.jersey.ReservedQueryParamDecoderFilter;
import com.ixsarex.services.common.client.ratelimit.GuavaRequestRateLimiter;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.utils.ThreadPoolUtil;
import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.SecurityConfiguration;
import com.ixsarex.services.spi.auth.ntlm.NtlmSecurityConfiguration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Authentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import javax.ws.rs.client.Client;

import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.http.auth.NTCredentials;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

@Slf4j
@Setter
@Accessors(chain = true)
public class ConsoleScriptHttpClientBuilder {

    /**
     * Used as the HTTP client's thread pool size, its total connections and its connections per
     * route.
     */
    static final int HTTP_CLIENT_MAX_THREADS = 10;
    static final int DEFAULT_TIMEOUT_MILLIS = 120_000;

    public static final String THREAD_NAME_PREFIX = "script-client";
    /**
     * Upper bound of the fallback executor built when none is set; separate from
     * HTTP_CLIENT_MAX_THREADS, though both are 10.
     */
    public static final int MAX_THREAD_POOL_SIZE = 10;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB); the product fits in an int before it widens
     * to long.
     */
    public static final long DEFAULT_RESPONSE_SIZE_LIMIT_IN_BYTES = 100 * 1024 * 1024;

    private String baseUrl;
    private ThreadPoolExecutor executor;
    private RequestAuthentication authentication;
    /**
     * Required by build(); it supplies a stored OAuth2 context and is attached to the
     * authentication.
     */
    private RecoverableAuthStore authStore;
    private ServiceMonitor serviceMonitor;
    private HttpErrorHandler errorHandler;
    private SecurityConfiguration securityConfiguration;
    /**
     * Zero or negative, including the default 0.0, means no rate limiter.
     */
    private double requestsPerSecond;

    public ConsoleScriptFetchApiClient build() {
        // Both checks run before any client or executor is created, so a missing setting fails
        // without leaving resources open.
        Objects.requireNonNull(baseUrl, "baseUrl must not be null");
        Objects.requireNonNull(authStore, "authStore must not be null");
        final HttpClientProvider httpClientProvider = createHttpClientProvider();
        return new ConsoleScriptFetchApiClient(buildRestClient(httpClientProvider.getHttpClient()),
                httpClientProvider,
                new ScriptFetchApiClientConfig(baseUrl));
    }

    private ThreadPoolExecutor buildExecutor() {
        // A supplied executor is used as is; otherwise a cached pool of at most
        // MAX_THREAD_POOL_SIZE threads named with the script-client prefix is used.
        return ObjectUtils.firstNonNull(
                executor,
                ThreadPoolUtil.createCachedBoundedExecutor(MAX_THREAD_POOL_SIZE, THREAD_NAME_PREFIX));
    }

    private RestClient buildRestClient(Client client) {
        RequestAuthentication requestAuthentication = buildAuthentication();
        // The error handler receives the same authentication instance, so its 401 handling
        // invalidates the context the RestClient sends.
        HttpErrorHandler httpErrorHandler = buildErrorHandler(requestAuthentication);

        final RestClient.Builder builder = RestClient.builder(client, baseUrl)
                .setServiceMonitor(serviceMonitor)
                .withAuthentication(requestAuthentication)
                .setCustomErrorResponseHandler(httpErrorHandler);
        // Example: 2.5 installs a Guava limiter allowing about 2.5 requests per second; 0.0 leaves
        // requests unthrottled.
        if (requestsPerSecond > 0.0) {
            builder.setRequestLimiter(new GuavaRequestRateLimiter("script-runner-rate-limiter", requestsPerSecond));
        }

        return builder.build();
    }

    private RequestAuthentication buildAuthentication() {
        // Resolution order: an explicitly set authentication, then
        // securityConfiguration.createAuthentication(), then EmptyRequestAuthentication when
        // neither is set.
        RequestAuthentication resultAuth = this.authentication;
        if (resultAuth == null) {
            if (securityConfiguration == null) {
                resultAuth = new EmptyRequestAuthentication();
            } else {
                resultAuth = securityConfiguration.createAuthentication();
            }
        }

        // For OAuth2, prefer the stored security context, otherwise the one from an OAuth2 configuration
        if (resultAuth instanceof OAuth2Authentication) {
            // A stored context wins over the configured one; authStore cannot be null here because
            // build() checks it first.
            Map<String, Object> storedContext = authStore.load();
            if (storedContext != null) {
                log.info("Using stored security context");
                resultAuth.setAuthContext(storedContext, OAuth2Result.class);
            } else if (securityConfiguration instanceof ConsoleOAuth2Configuration) {
                ConsoleOAuth2Configuration security = (ConsoleOAuth2Configuration) securityConfiguration;
                Map<String, Object> configuredContext = security.getSecurityContext();
                // A null or empty configured context is ignored, and the auth context is left
                // unset here.
                if (MapUtils.isNotEmpty(configuredContext)) {
                    log.info("Using configured security context");
                    resultAuth.setAuthContext(configuredContext, OAuth2Result.class);
                }
            }
        }

        // Every resolved authentication, the empty one included, gets the store and a
        // configuration validation call.
        resultAuth.setAuthStore(authStore)
                .validateConfiguration(true);

        return resultAuth;
    }

    private HttpErrorHandler buildErrorHandler(RequestAuthentication authentication) {
        // The default retry policy gets the same authentication, so it treats a 401 as retryable
        // only for OAuth2.
        return ObjectUtils.firstNonNull(
                errorHandler,
                new ConsoleScriptHttpErrorHandler(authentication, new ConsoleScriptRetryPolicy(authentication)));
    }

    private HttpClientProvider createHttpClientProvider() {
        final HttpClientConfig config = new HttpClientConfig().setLogger(log)
                .setThreadPoolSize(HTTP_CLIENT_MAX_THREADS)
                .setMaxConnections(HTTP_CLIENT_MAX_THREADS)
                .setMaxConnectionsPerRoute(HTTP_CLIENT_MAX_THREADS)
                .setTimeout(DEFAULT_TIMEOUT_MILLIS)
                .setResponseSizeLimit(DEFAULT_RESPONSE_SIZE_LIMIT_IN_BYTES);

        final ApacheClientBuilder jerseyClientBuilder = getApacheClientBuilder(config);
        final HttpClientProvider provider = new HttpClientProvider(buildExecutor(), config, jerseyClientBuilder.build());
        // The provider's Jersey client is configured after creation with a method-workaround
        // property, a filter for reserved query parameters and MultiPartFeature for multipart form
        // bodies.
        provider.getHttpClient().property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        provider.getHttpClient().register(ReservedQueryParamDecoderFilter.class);
        provider.getHttpClient().register(MultiPartFeature.class);
        return provider;
    }

    private ApacheClientBuilder getApacheClientBuilder(HttpClientConfig config) {
        final ApacheClientBuilder jerseyClientBuilder = getStandardApacheClientBuilder(config);
        // NTLM is chosen only by the type of securityConfiguration; an explicitly set
        // authentication does not affect it.
        if (isNtlmAuthentication()) {
            configureNtlm(jerseyClientBuilder);
        }

        return jerseyClientBuilder;
    }

    private boolean isNtlmAuthentication() {
        return securityConfiguration instanceof NtlmSecurityConfiguration;
    }

    private void configureNtlm(ApacheClientBuilder jerseyClientBuilder) {
        final NtlmSecurityConfiguration ntlmSecurity = (NtlmSecurityConfiguration) securityConfiguration;
        final NTCredentials ntCredentials = new NTCredentials(ntlmSecurity.getUsername(), ntlmSecurity.getPassword(), ntlmSecurity.getWorkstation(), ntlmSecurity.getDomain());
        jerseyClientBuilder.withNtlmAuthentication(ntCredentials);
    }

    private ApacheClientBuilder getStandardApacheClientBuilder(HttpClientConfig config) {
        return new ApacheClientBuilder()
                .withPoolingConnectionManager(customizeApacheConnectionManager(config))
                .withGZipEncoding()
                .withLimitedResponseSize(config.getResponseSizeLimit())
                .withLogging(true, config.getLogger());
    }

    private ApacheClientBuilder.PoolingHttpClientConnectionManagerBuilder customizeApacheConnectionManager(HttpClientConfig config) {
        // Pool limits and socket timeout are copied from the HttpClientConfig, so changing the
        // constants above changes the pool too.
        return new ApacheClientBuilder.PoolingHttpClientConnectionManagerBuilder()
                .setMaxConnections(config.getMaxConnections())
                .setConnectionsPerRoute(config.getMaxConnectionsPerRoute())
                .setSocketTimeout(config.getTimeout())
                .withSSLRegistry();
    }
}
