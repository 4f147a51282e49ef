/*
 * Wraps another redirect strategy so that redirects leaving the original host do not carry
 * credentials. The wrapped strategy still decides whether to redirect and builds the redirect
 * request. When the redirect's host differs from the original host, the original headers are
 * copied in if the new request has none. The Authorization header is then removed, along with
 * every header name recorded in the custom auth state found in the HTTP context.
 */
package com.ixsarex.services.common.client.jersey;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.routing.RouteInfo;
import org.apache.http.protocol.HttpContext;

/**
 * If the redirect location is on a different host than the original location, then
 * - copies headers from the original request if the redirect strategy doesn't provide any
 * - removes the authorization header and the custom auth headers
 */
@RequiredArgsConstructor
public class CrossSiteRedirectStrategyDecorator implements RedirectStrategy {
    private final RedirectStrategy strategy;

    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        return strategy.isRedirected(request, response, context);
    }

    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        // The wrapped strategy builds the redirect request first; everything below only adjusts
        // that result.
        HttpUriRequest redirectRequest = strategy.getRedirect(request, response, context);
        if (!changingHosts(request, redirectRequest, context)) {
            return redirectRequest;
        }
        // Falls back to an empty state when the context holds none, so in that case only
        // Authorization is removed.
        CustomAuthState authState = MoreObjects.firstNonNull((CustomAuthState) context.getAttribute(CustomAuthState.CUSTOM_AUTH_STATE_KEY), new CustomAuthState());
        // Copying must come before filtering, otherwise auth headers copied from the original
        // request would survive into the cross-host request.
        copyHeaders(request, redirectRequest);
        filterAuthHeaders(redirectRequest, authState);

        return redirectRequest;
    }

    private void filterAuthHeaders(HttpUriRequest redirectRequest, CustomAuthState authState) {
        redirectRequest.removeHeaders(HttpHeaders.AUTHORIZATION);
        authState.getHeaders().forEach(redirectRequest::removeHeaders);
    }

    private boolean changingHosts(HttpRequest request, HttpUriRequest redirectRequest, HttpContext context) {
        HttpHost originalHost;
        // With an Apache client context the host comes from the route's target host; otherwise it
        // is parsed from the URI in the original request line.
        if (context instanceof HttpClientContext) {
            RouteInfo httpRoute = ((HttpClientContext) context).getHttpRoute();
            originalHost = httpRoute.getTargetHost();
        } else {
            originalHost = URIUtils.extractHost(toUri(request.getRequestLine().getUri()));
        }
        HttpHost redirectHost = URIUtils.extractHost(redirectRequest.getURI());
        // HttpHost equality compares host name, port and scheme, so moving from http to https on
        // the same host name also counts as a change.
        return !originalHost.equals(redirectHost);
    }

    private void copyHeaders(HttpRequest request, HttpUriRequest redirectRequest) {
        // Only fills in headers when the redirect request has none at all; if it already has even
        // one, nothing from the original request is added.
        if (!redirectRequest.headerIterator().hasNext()) {
            redirectRequest.setHeaders(request.getAllHeaders());
        }
    }

    private URI toUri(String location) {
        try {
            return new URI(location);
        } catch (URISyntaxException ex) {
            // Rethrows the checked URISyntaxException unchecked; the cast only satisfies the
            // compiler, since rethrow never returns normally.
            return (URI) ExceptionUtils.rethrow(ex);
        }
    }
}
