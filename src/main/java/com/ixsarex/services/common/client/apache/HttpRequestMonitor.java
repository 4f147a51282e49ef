/*
 * Records one telemetry entry per HTTP exchange made with the Apache client and hands it to a
 * ServiceMonitor. processRequest creates the entry with a start time, URL, method, masked headers
 * and body, and stores it in the HttpContext. processResponse or one of the processError overloads
 * later reads the entry back, sets its duration, status or error, and submits it. A handled flag
 * in the same context lets the Throwable overload skip exchanges that were already submitted.
 * Request and response bodies are read through a caching wrapper that is put back on the message,
 * so later readers get the same stream.
 */
package com.ixsarex.services.common.client.apache;

import com.google.api.client.http.HttpStatusCodes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.ixsarex.services.common.client.jersey.SecretsSanitizer;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.monitor.impl.LoggingServiceMonitor;
import com.ixsarex.services.common.monitor.impl.MonitoringUtils;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP request monitoring and telemetry instrumentation via the library's own {@link ServiceMonitor}.
 *
 */
public class HttpRequestMonitor {

  private static final Logger logger = LoggerFactory.getLogger(HttpRequestMonitor.class);

  /**
   * This field is static and shared by every instance, so setClock changes the timing of all
   * monitors at once.
   */
  private static Clock clock = Clock.systemUTC();

  /**
   * These are context attribute keys. The entry key holds the HttpRequestEntry between calls, and
   * the handled key marks that an entry was already submitted.
   */
  private static final String TELEMETRY_ENTRY = "com.pelvaro.telemetry.entry";
  private static final String TELEMETRY_HANDLED = "com.pelvaro.telemetry.handled";
  /**
   * This is the attribute name under which the Apache client stores the current request in the
   * context. It is read when a failure arrives before any entry was created.
   */
  private static final String HTTP_REQUEST = "http.request";

  private final ServiceMonitor serviceMonitor;
  private final SecretsSanitizer secretsSanitizer;

  /**
   * Without a given monitor, entries go to a LoggingServiceMonitor.
   */
  public HttpRequestMonitor() {
    this.serviceMonitor = new LoggingServiceMonitor();
    this.secretsSanitizer = new SecretsSanitizer();
  }

  public HttpRequestMonitor(ServiceMonitor serviceMonitor) {
    this.serviceMonitor = serviceMonitor;
    this.secretsSanitizer = new SecretsSanitizer();
  }

  @VisibleForTesting
  static void setClock(Clock clock) {
    HttpRequestMonitor.clock = clock;
  }

  /**
   * Initiates monitoring of the request by recording its start timestamp and attaching
   * the monitoring entry to the underlying context.
   * @param request HTTP request
   * @param context HTTP context
   */
  public void processRequest(HttpRequest request, HttpContext context) {
    HttpRequestEntry entry = new HttpRequestEntry()
        .setStartTime(clock.instant())
        .setProtocol(OperationTelemetry.Protocol.REST);
    fillFromRequest(entry, request);
    // This overwrites any entry left in the context by an earlier execution.
    context.setAttribute(TELEMETRY_ENTRY, entry);
    // Clearing the flag makes a reused context count as unhandled again for the new execution.
    context.removeAttribute(TELEMETRY_HANDLED);
  }

  private void fillFromRequest(HttpRequestEntry entry, @Nullable HttpRequest request) {
    // A null request leaves the entry with only its protocol, and with a start time if one was
    // already set.
    if (request == null) {
      return;
    }

    entry.setUrl(getRequestUrl(request))
      .setMethod(MonitoringUtils.getMethod(request.getRequestLine().getMethod()))
      .setRequestHeaders(getHeaders(request))
      .setRequestBody(getEntity(request));
  }

  private String getRequestUrl(HttpRequest request) {
    if (request instanceof HttpRequestWrapper) {
      return ((HttpRequestWrapper) request).getTarget().toURI() +
              request.getRequestLine().getUri();
    } else {
      return request.getRequestLine().getUri();
    }
  }

  private Map<String, String> getHeaders(HttpRequest request) {
    // Authorization values are masked by MonitoringUtils, and every other header goes through the
    // secrets sanitizer, keyed by its name. The name match is case-sensitive. Repeated names are
    // merged in order with a comma, so two Accept headers a and b become "a, b".
    return Stream.of(request.getAllHeaders())
        .map(header -> {
          if ("Authorization".equals(header.getName())) {
            return new BasicHeader(header.getName(),
                MonitoringUtils.maskAuthorizationHeaderValue(header.getValue()));
          } else {
            return new BasicHeader(header.getName(), secretsSanitizer.sanitizeValue(header.getName(), header.getValue()));
          }
        })
        .collect(Collectors.toMap(Header::getName, Header::getValue, (first, second) -> first + ", " + second));
  }

  /**
   * Completes monitoring of the request by recording its duration and sending the monitoring record
   * to the service monitor.
   * @param response HTTP response
   * @param context HTTP context
   */
  public void processResponse(HttpResponse response, HttpContext context) {
    // This expects the entry that processRequest stored on the same context.
    HttpRequestEntry entry = (HttpRequestEntry) context.getAttribute(TELEMETRY_ENTRY);
    entry.setDurationMillis(Duration.between(entry.getStartTime(), clock.instant()).toMillis());
    entry.setStatus(response.getStatusLine().getStatusCode());
    // Only statuses outside 200 to 299 get the response body recorded, so the bodies of successful
    // responses are not read here.
    if (!HttpStatusCodes.isSuccess(response.getStatusLine().getStatusCode())) {
      entry.setResponseEntity(getEntity(response));
    }
    serviceMonitor.addEntry(entry);
    // Setting the flag lets the Throwable overload of processError skip this exchange instead of
    // submitting a second entry.
    context.setAttribute(TELEMETRY_HANDLED, true);
  }

  /**
   * Updates the monitoring record on processing failure and returns whether operation
   * should be retried. Note this method will return {@code true} when default retry policy,
   * {@link DefaultHttpRequestRetryHandler#retryRequest(IOException, int, HttpContext)},
   * evaluates as so.
   *
   * @param exception processing error
   * @param executionCount retry execution count
   * @param context HTTP context
   * @return {@code true}, if the operation should be retried
   */
  public boolean processError(IOException exception, int executionCount, HttpContext context) {
    HttpRequestEntry entry = (HttpRequestEntry) context.getAttribute(TELEMETRY_ENTRY);
    // Without a stored entry there is no start time, so the fallback entry is built from the
    // context's request and gets no duration.
    if (entry == null) {
      entry = new HttpRequestEntry().setProtocol(OperationTelemetry.Protocol.REST);
      fillFromRequest(entry, (HttpRequest) context.getAttribute(HTTP_REQUEST));
    } else {
      entry.setDurationMillis(Duration.between(entry.getStartTime(), clock.instant()).toMillis());
    }
    entry.setError(exception.getMessage());
    // One entry is submitted for each failed attempt, so a request retried twice yields a separate
    // entry for each failure.
    serviceMonitor.addEntry(entry);
    context.setAttribute(TELEMETRY_HANDLED, true);
    // The retry decision is left entirely to the library's default handler; this method only
    // records the failure.
    return DefaultHttpRequestRetryHandler.INSTANCE.retryRequest(exception, executionCount, context);
  }

  /**
   * Handles processing failure to terminate monitoring of the request. This will record its duration
   * and save the monitoring record to the service monitor.
   * @param throwable processing error
   * @param request HTTP request
   * @param context HTTP context
   */
  public void processError(Throwable throwable, HttpRequest request, @Nullable HttpContext context) {
    HttpRequestEntry entry = null;
    HttpRequest requestFromContext = null;

    if (context != null) {
      // A missing flag counts as not handled.
      boolean alreadyHandled = Optional
          .ofNullable((Boolean) context.getAttribute(TELEMETRY_HANDLED))
          .orElse(false);

      // processResponse or the IOException overload has already submitted this exchange, so
      // nothing is recorded twice.
      if (alreadyHandled) {
        return;
      }

      entry = (HttpRequestEntry) context.getAttribute(TELEMETRY_ENTRY);
      requestFromContext = (HttpRequest) context.getAttribute(HTTP_REQUEST);
    }

    if (entry == null) {
      entry = new HttpRequestEntry().setProtocol(OperationTelemetry.Protocol.REST);
      // The request stored in the context takes precedence over the parameter.
      fillFromRequest(entry, MoreObjects.firstNonNull(requestFromContext, request));
    } else {
      entry.setDurationMillis(Duration.between(entry.getStartTime(), clock.instant()).toMillis());
    }
    // toString keeps the exception class name alongside the message, whereas the IOException
    // overload records only getMessage.
    entry.setError(throwable.toString());
    // This overload does not set the handled flag.
    serviceMonitor.addEntry(entry);
  }

  @Nullable
  private String getEntity(HttpRequest request) {
    // Only requests that can carry a body are read; all others report no body.
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntityEnclosingRequest requestWithBody = (HttpEntityEnclosingRequest)request;
      return getEntity(requestWithBody.getEntity(), requestWithBody::setEntity);
    }
    return null;
  }

  @Nullable
  private String getEntity(HttpResponse response) {
    return getEntity(response.getEntity(), response::setEntity);
  }

  @Nullable
  private String getEntity(@Nullable HttpEntity entity, Consumer<HttpEntity> entityReset) {
    if (entity == null) {
      return null;
    }

    // Wrapping makes sure that reading the body and any later consumers use one cached, markable
    // stream.
    return getEntity(new MarkableEntity(entity), entityReset);
  }

  private String getEntity(MarkableEntity entity, Consumer<HttpEntity> entityReset) {
    try {
      String entityString = MonitoringUtils.getEntityString(
          entity.getContent(),
          Optional
              .ofNullable(entity.getContentEncoding())
              .map(Header::getValue)
              .orElse(null),
          ContentType.getOrDefault(entity).getCharset());
      // This swaps the message's entity for the wrapper, so later code reads the cached stream
      // instead of asking the original entity for a new one. It is skipped on failure, which
      // leaves the original entity in place.
      entityReset.accept(entity);
      return entityString;
    } catch (IOException | IllegalArgumentException e) {
      // On a read failure, the error text is recorded in place of the body rather than thrown.
      // Request bodies get the same wording.
      String message = String.format("Unable to read response entity: %s", e.getMessage());
      logger.warn(message, e);
      return message;
    }
  }

  /**
   * The wrapper opens the wrapped content once and returns that same stream for every later
   * getContent call.
   */
  private static class MarkableEntity extends HttpEntityWrapper {

    private InputStream content;

    MarkableEntity(HttpEntity wrappedEntity) {
      super(wrappedEntity);
    }

    @Override
    public InputStream getContent() throws IOException {
      // Only the first call opens the content; every later call returns the same stream object.
      if (content == null) {

        try {
          content = wrappedEntity.getContent();
        } catch (UnsupportedOperationException e) {
          // some entities don't permit getting stream, their content is written to a buffer instead
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // This fallback copies the whole entity into memory.
          wrappedEntity.writeTo(out);
          content = new ByteArrayInputStream(out.toByteArray());
        }
        // BufferedInputStream adds mark and reset support to streams that lack it.
        if (!content.markSupported()) {
          content = new BufferedInputStream(content);
        }
      }
      return content;
    }
  }
}
