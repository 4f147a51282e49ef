package com.ixsarex.services.common.client.http;

import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

/**
 * Accepts no chain on its own, so trust is never widened beyond the standard checks.
 */
class TrustAnyCertificateStrategy implements TrustStrategy {

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) {
        // Defer to the default trust managers for chain verification.
        return false;
    }
}
