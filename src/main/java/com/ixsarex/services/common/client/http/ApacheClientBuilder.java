/*
 * Assembles a Jersey ClientConfig backed by the Apache connector and builds a JAX-RS Client from
 * it. The constructor installs fixed defaults: credentials provider, buffered bodies, cookie
 * handling, request id, context handover and redirect strategy. The with methods, customizeConfig
 * and copyConfiguration then add providers or overwrite properties, so a later call that sets the
 * same property wins. standard and onPremise are preset chains that share a pooling connection
 * manager, the keep-alive closing strategy, gzip and a response-size limit. onPremise also sets
 * the proxy and an SSL socket registry. The nested builder turns pool settings into the
 * PoolingHttpClientConnectionManager stored in the config.
 */
package com.ixsarex.services.common.client.http;

import com.ixsarex.services.common.client.apache.ThreadLocalCookieStore;
import com.ixsarex.services.common.client.jersey.BodyLoggingInterceptor;
import com.ixsarex.services.common.client.jersey.CrossSiteRedirectStrategyDecorator;
import com.ixsarex.services.common.client.jersey.CustomAuthState;
import com.ixsarex.services.common.client.jersey.HttpRequestIdFilter;
import com.ixsarex.services.common.client.jersey.JerseyToApacheContextHandover;
import com.ixsarex.services.common.client.jersey.LimitedSizeResponseInterceptor;
import com.ixsarex.services.common.client.jersey.LoggingFilter;
import com.ixsarex.services.spi.OnPremProxyConfiguration;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.apache.connector.ApacheHttpClientBuilderConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;
import org.slf4j.Logger;

/**
 * Configurable builder for a {@link Client} instance powered by Apache HTTP client. The built instance
 * uses a {@link ThreadLocalCookieStore} as its default cookie store.
 *
 * The builder accepts custom Jersey client properties via {@link #copyConfiguration(Map)} method, which can
 * be used to pass configuration from another instance.
 */
public class ApacheClientBuilder {
  /**
   * Every property and provider is collected here, and build hands this object to ClientBuilder.
   */
  private final ClientConfig config = new ClientConfig();
  private HostnameVerifier hostnameVerifier;
  /**
   * The provider is created once and registered in the constructor, so credentials added later by
   * withOnPremProxy or withNtlmAuthentication reach the built client through this same object.
   */
  private final CredentialsProvider credentialsProvider;

  /**
   * Creates a builder for an Apache HTTP client based on the given {@link HttpClientConfig}.
   * @param clientConfig HTTP client configuration
   * @return configuration builder
   */
  public static ApacheClientBuilder standard(HttpClientConfig clientConfig) {
    // The connection manager instance is stored in the config, so every Client built from this
    // builder shares one pool.
    ApacheClientBuilder builder = new ApacheClientBuilder()
        .withPoolingConnectionManager(new ApacheClientBuilder.PoolingHttpClientConnectionManagerBuilder()
          .setMaxConnections(clientConfig.getMaxConnections())
          .setConnectionsPerRoute(clientConfig.getMaxConnectionsPerRoute())
          .setSocketTimeout(clientConfig.getTimeout()))
        .customizeConfig(cfg -> cfg.property(
            ApacheClientProperties.CONNECTION_CLOSING_STRATEGY,
            new ApacheConnectionKeepAliveClosingStrategy()))
        .withGZipEncoding()
        .withLimitedResponseSize(clientConfig.getResponseSizeLimit());

    // Logging filters are registered only when the client config supplies a logger, and request
    // logging is then switched on.
    if (clientConfig.getLogger() != null) {
      builder.withLogging(true, clientConfig.getLogger());
    }

    return builder;
  }

  /**
   * Creates a builder for an Apache HTTP client routed through an on-premises proxy.
   * @param clientConfig HTTP client configuration
   * @param onPremProxyConfiguration on-premises proxy configuration
   * @return configuration builder
   */
  public static ApacheClientBuilder onPremise(HttpClientConfig clientConfig,
      OnPremProxyConfiguration onPremProxyConfiguration) {
    // This is the same chain as standard, plus the proxy and an explicit http/https socket
    // registry whose certificate checking follows the proxy configuration's flag.
    ApacheClientBuilder builder = new ApacheClientBuilder()
        .withOnPremProxy(onPremProxyConfiguration)
        .withPoolingConnectionManager(new ApacheClientBuilder.PoolingHttpClientConnectionManagerBuilder()
          .setMaxConnections(clientConfig.getMaxConnections())
          .setConnectionsPerRoute(clientConfig.getMaxConnectionsPerRoute())
          .setSocketTimeout(clientConfig.getTimeout())
          .withSSLRegistry(onPremProxyConfiguration.isCertificateValidationDisabled()))
        .customizeConfig(cfg -> cfg.property(
            ApacheClientProperties.CONNECTION_CLOSING_STRATEGY,
            new ApacheConnectionKeepAliveClosingStrategy()))
        .withGZipEncoding()
        .withLimitedResponseSize(clientConfig.getResponseSizeLimit());

    if (clientConfig.getLogger() != null) {
      builder.withLogging(true, clientConfig.getLogger());
    }

    return builder;
  }

  public ApacheClientBuilder() {
    // The Apache connector is needed for the ApacheClientProperties settings below to take effect.
    this.config.connectorProvider(new ApacheConnectorProvider());
    this.credentialsProvider = new BasicCredentialsProvider();
    this.config.property(ApacheClientProperties.CREDENTIALS_PROVIDER, credentialsProvider);
    // With BUFFERED, Jersey buffers request bodies and sends them with a known length rather than
    // chunked.
    this.config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
    RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build();
    this.config.property(ApacheClientProperties.REQUEST_CONFIG, requestConfig);
    // Configurator callbacks run when the connector creates the Apache client, and this lambda
    // creates a new ThreadLocalCookieStore each time it runs.
    this.config.register((ApacheHttpClientBuilderConfigurator) builder ->
        builder.setDefaultCookieStore(new ThreadLocalCookieStore()));
    this.config.register(new HttpRequestIdFilter());
    // The same handover instance, given the custom auth state key, is registered on the Jersey
    // side and as the first Apache request interceptor. Integer.MAX_VALUE places it after
    // lower-priority request filters in JAX-RS ordering.
    JerseyToApacheContextHandover contextHandover = new JerseyToApacheContextHandover(Set.of(CustomAuthState.CUSTOM_AUTH_STATE_KEY));
    this.config.register(contextHandover, Integer.MAX_VALUE);
    this.config.register((ApacheHttpClientBuilderConfigurator) builder -> builder.addInterceptorFirst(contextHandover));
    // Every redirect decision goes through the cross-site decorator wrapped around the library's
    // default strategy.
    this.config.register((ApacheHttpClientBuilderConfigurator) builder ->
      builder.setRedirectStrategy(new CrossSiteRedirectStrategyDecorator(new DefaultRedirectStrategy())));
  }

  public ApacheClientBuilder copyConfiguration(Map<String, Object> configuration) {
    // Entries are applied as plain properties and overwrite any value set earlier under the same
    // key, such as REQUEST_CONFIG.
    configuration.forEach(config::property);
    return this;
  }

  public ApacheClientBuilder withLogging(boolean logRequests, Logger logger) {
    // The filter and the body interceptor both write to the given logger.
    this.config
        .register(new LoggingFilter(logRequests, logger))
        .register(new BodyLoggingInterceptor(logger));
    return this;
  }

  public ApacheClientBuilder withGZipEncoding() {
    this.config
        .register(GZipEncoder.class)
        .register(EncodingFilter.class);
    return this;
  }

  public ApacheClientBuilder withLimitedResponseSize(long limit) {
    // The no-limit sentinel skips registration; any other value registers the interceptor with
    // that limit.
    if (limit != HttpClientConfig.RESPONSE_SIZE_NO_LIMIT) {
      this.config
          .register(new LimitedSizeResponseInterceptor(limit));
    }
    return this;
  }

  public ApacheClientBuilder withPoolingConnectionManager(PoolingHttpClientConnectionManagerBuilder b) {
    // The manager is built here, so changes made to the nested builder afterwards have no effect.
    // Marking it shared stops Jersey from shutting the pool down when a Client closes.
    this.config.property(ApacheClientProperties.CONNECTION_MANAGER, b.build());
    this.config.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
    return this;
  }

  public ApacheClientBuilder withOnPremProxy(OnPremProxyConfiguration configuration) {
    this.config.property(ClientProperties.PROXY_URI,
        String.format("http://%s:%d", configuration.getHost(), configuration.getPort()));

    // The credentials are scoped to the proxy's host and port only. The password joins customer id
    // and resource location with a semicolon, so c1 and loc give c1;loc.
    this.credentialsProvider.setCredentials(
        new AuthScope(configuration.getHost(), configuration.getPort()),
        new UsernamePasswordCredentials(
            "PROXY_PARAMS", String.format("%s;%s", configuration.getCustomerId(), configuration.getResourceLocation())));
    return this;
  }

  public ApacheClientBuilder withHostNameVerifier(HostnameVerifier hostnameVerifier) {
    // build applies the verifier only when one is set; otherwise the client keeps its default
    // verifier.
    this.hostnameVerifier = hostnameVerifier;
    return this;
  }

  public ApacheClientBuilder withNtlmAuthentication(NTCredentials credentials) {
    // With AuthScope.ANY, these credentials answer challenges from any host.
    credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    // This replaces the whole request config from the constructor, so the STANDARD cookie spec is
    // set again along with the NTLM preference.
    RequestConfig requestConfig = RequestConfig.custom()
        .setCookieSpec(CookieSpecs.STANDARD)
        .setTargetPreferredAuthSchemes(Collections.singleton(AuthSchemes.NTLM))
        .build();

    this.config.property(ApacheClientProperties.REQUEST_CONFIG, requestConfig);
    // No Basic header is sent before the server challenges.
    this.config.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, false);
    // Buffered bodies can be resent during the multi-step NTLM handshake; this also undoes any
    // other value set earlier through copyConfiguration.
    this.config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);

    return this;
  }

  public ApacheClientBuilder customizeConfig(Consumer<ClientConfig> customizer) {
    // Gives direct access to the underlying config for settings the builder has no method for,
    // such as the closing strategy used by the presets.
    customizer.accept(this.config);
    return this;
  }

  public Client build() {
    // Each call builds a new Client from the same config object.
    ClientBuilder clientBuilder = ClientBuilder.newBuilder().withConfig(this.config);

    if(this.hostnameVerifier != null) {
      clientBuilder.hostnameVerifier(hostnameVerifier);
    }

    return clientBuilder.build();
  }

  /**
   * Builder for {@link PoolingHttpClientConnectionManager}. See its documentation
   * for the configuration properties. Socket timeout is in milliseconds.
   */
  public static class PoolingHttpClientConnectionManagerBuilder {
    /**
     * The per-route default equals the total default, so without setters a single route may use
     * the whole pool.
     */
    private int maxConnections = HttpClientConfig.DEFAULT_MAX_CONNECTIONS;
    private int connectionsPerRoute = HttpClientConfig.DEFAULT_MAX_CONNECTIONS;
    private int socketTimeout = HttpClientConfig.DEFAULT_TIMEOUT;

    /**
     * Both fields stay null unless set. A null registry makes build use the library's default
     * socket factories and ignore dnsResolver.
     */
    private Registry<ConnectionSocketFactory> registry;
    private DnsResolver dnsResolver;

    public PoolingHttpClientConnectionManagerBuilder setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    public PoolingHttpClientConnectionManagerBuilder setConnectionsPerRoute(int connectionsPerRoute) {
      this.connectionsPerRoute = connectionsPerRoute;
      return this;
    }

    public PoolingHttpClientConnectionManagerBuilder setSocketTimeout(int socketTimeout) {
      this.socketTimeout = socketTimeout;
      return this;
    }

    public PoolingHttpClientConnectionManagerBuilder withRegistry(Registry<ConnectionSocketFactory> registry) {
      this.registry = registry;
      return this;
    }

    public PoolingHttpClientConnectionManagerBuilder withSSLRegistry() {
      return withSSLRegistry(false);
    }

    public PoolingHttpClientConnectionManagerBuilder withSSLRegistry(boolean disableSslValidation) {
      // http uses plain sockets. https uses the default SSL factory, or, when validation is
      // disabled, a context that accepts any certificate paired with NoopHostnameVerifier, which
      // skips host name checks.
      this.registry = RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", disableSslValidation ?
                  new SSLConnectionSocketFactory(buildAllowSelfSignedSSLContext(), NoopHostnameVerifier.INSTANCE) :
                  SSLConnectionSocketFactory.getSocketFactory())
          .build();
      return this;
    }

    private static SSLContext buildAllowSelfSignedSSLContext() {
      try {
        // Checked exceptions from building the context are rethrown as IllegalStateException, so
        // callers of withSSLRegistry get an unchecked failure.
        return SSLContextBuilder.create().loadTrustMaterial(new TrustAnyCertificateStrategy()).build();
      } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
        throw new IllegalStateException("Cannot create SSL context with custom strategy.", e);
      }
    }

    public PoolingHttpClientConnectionManagerBuilder withDNSResolver(DnsResolver dnsResolver) {
      this.dnsResolver = dnsResolver;
      return this;
    }

    public PoolingHttpClientConnectionManager build() {
      PoolingHttpClientConnectionManager connectionManager;

      if (registry == null) {
        connectionManager = new org.apache.http.impl.conn.PoolingHttpClientConnectionManager();
      } else {
        connectionManager = new org.apache.http.impl.conn.PoolingHttpClientConnectionManager(registry, dnsResolver);
      }

      connectionManager.setMaxTotal(maxConnections);
      // The per-route limit is capped at the total; for example, 20 total and 50 per route give
      // 20.
      connectionManager.setDefaultMaxPerRoute(Math.min(maxConnections, connectionsPerRoute));
      // The socket timeout is in milliseconds, and in the library 0 means reads never time out.
      connectionManager.setDefaultSocketConfig(SocketConfig.custom()
        .setSoTimeout(socketTimeout)
        .build());

      return connectionManager;
    }
  }
}
