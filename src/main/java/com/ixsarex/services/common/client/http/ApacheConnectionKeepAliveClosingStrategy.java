/*
 * Closes responses for the Jersey Apache connector and decides for each one whether to abort the
 * connection first. A chunked response on a connection that the reuse strategy would not keep
 * alive is aborted rather than read to its end. The stream and then the response are closed, and
 * the response is closed even if closing the stream fails. The reuse strategy is the library
 * default unless the test setter replaces it.
 */
package com.ixsarex.services.common.client.http;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.glassfish.jersey.apache.connector.ApacheConnectionClosingStrategy;
import org.glassfish.jersey.client.ClientRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheConnectionKeepAliveClosingStrategy implements ApacheConnectionClosingStrategy {
  private static final Logger logger = LoggerFactory.getLogger(ApacheConnectionKeepAliveClosingStrategy.class);

  /**
   * This is the library's default reuse strategy; only the test setter swaps it.
   */
  private ConnectionReuseStrategy keepAliveStrategy = DefaultConnectionReuseStrategy.INSTANCE;

  @VisibleForTesting
  ApacheConnectionKeepAliveClosingStrategy setKeepAliveStrategy(ConnectionReuseStrategy keepAliveStrategy) {
    this.keepAliveStrategy = keepAliveStrategy;
    return this;
  }

  @Override
  public void close(ClientRequest clientRequest, HttpUriRequest request, CloseableHttpResponse response,
                    InputStream inputStream) throws IOException {

    // Chunked responses on connections that can't be kept alive are aborted
    // instead of being read to the end before closing.
    if( response.getEntity() != null && response.getEntity().isChunked() && !isKeepAlive(request, response) ){
      // Aborting releases the connection without reading the rest of the chunked body.
      request.abort();
    }

    try {
      // The stream is closed before the response, and the finally block still closes the response
      // if this throws.
      inputStream.close();
    } catch (IOException ex) {
      // closing failure is only logged, the response is closed anyway
      logger.warn("Response stream closing failed", ex );
    } finally {
      response.close();
    }
  }

  private boolean isKeepAlive(HttpRequest request, HttpResponse response) {
    // The reuse strategy looks up the request in the context, so a fresh context carrying only the
    // request is enough for the decision.
    BasicHttpContext context = new BasicHttpContext();
    context.setAttribute(HttpCoreContext.HTTP_REQUEST, request);
    return keepAliveStrategy.keepAlive(response, context);
  }

}
