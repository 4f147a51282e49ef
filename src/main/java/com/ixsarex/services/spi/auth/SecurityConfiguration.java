/*
 * Polymorphic, JSON-readable security settings that create the RequestAuthentication used for
 * calls. Jackson reads the type property to pick the implementation; for example, an object with
 * type BASIC becomes a BaseBasicConfiguration. Validation runs through a freshly created
 * authentication that has no monitor.
 */
package com.ixsarex.services.spi.auth;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.apikey.BaseApiKeyConfiguration;
import com.ixsarex.services.spi.auth.basic.BaseBasicConfiguration;
import com.ixsarex.services.spi.auth.bearer.BaseBearerTokenConfiguration;
import com.ixsarex.services.spi.auth.ntlm.BaseNtlmConfiguration;
import com.ixsarex.services.spi.auth.oauth2.BaseOAuth2Configuration;

/**
 * The type name in the JSON must match one of the names listed below, or Jackson cannot choose a
 * subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = EmptySecurityConfiguration.class, name = "NONE"),
        @JsonSubTypes.Type(value = BaseBasicConfiguration.class, name = "BASIC"),
        @JsonSubTypes.Type(value = BaseNtlmConfiguration.class, name = "NTLM"),
        @JsonSubTypes.Type(value = BaseBearerTokenConfiguration.class, name = "BEARER"),
        @JsonSubTypes.Type(value = BaseOAuth2Configuration.class, name = "OAUTH2"),
        @JsonSubTypes.Type(value = BaseApiKeyConfiguration.class, name = "APIKEY"),
})
public interface SecurityConfiguration {

    RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor);

    // Passes a null monitor, so implementations reached through this overload have to cope with
    // having no monitor.
    default RequestAuthentication createAuthentication() {
        return createAuthentication(null);
    }

    // Creates a throwaway authentication only to run its validateConfiguration; the
    // RequestAuthentication base version performs no checks.
    default void validateConfiguration(boolean scratch) {
        createAuthentication().validateConfiguration(scratch);
    }

}
