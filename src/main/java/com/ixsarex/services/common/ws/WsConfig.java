package com.ixsarex.services.common.ws;

import java.net.URL;
import java.util.function.Function;

import javax.annotation.Nullable;

public interface WsConfig {
    /**
     * BASIC uses HTTP basic authentication. The other two add a SOAP security header, and the last
     * one sends the password as a digest.
     */
    enum AuthType {BASIC, SECURITY_HEADER, SECURITY_HEADER_PASSWORD_DIGEST};

    String getUrl();

    String getUserName();

    String getPassword();

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    default int getReadTimeoutMs() {
        return 5 * 60 * 1000; // 5 min
    }

    default int getConnectTimeoutMs() {
        return 60 * 1000; // 1 min
    }

    /**
     * When this is true, the client replaces the service delegate by reflection.
     */
    default boolean forceStandardServiceProvider() {
        return false;
    }

    default boolean logRequests() {
        return false;
    }

    default AuthType getAuthType() {
        return AuthType.BASIC;
    }

    /**
     * Location of wsdl, will be used to locate the wsdl file itself
     * and resolve relative paths in {@code import}s
     *
     * @return a URL for service definition or null, in which case URL is calculated from {@link WsConfig#getUrl()}
     * or overridden by {@link WsConfig#wsdlLocationCustomizer()}
     */
    @Nullable
    default URL getWsdlURL() {
        // A non-null value overrides both getUrl and wsdlLocationCustomizer.
        return null;
    }

    /**
     * A function to modify default location of wsdl
     *
     * @return function to convert bare service url into a full wsdl url
     */
    default Function<String, String> wsdlLocationCustomizer() {
        return Function.identity();
    }
}
