/*
 * Mutable, chainable API key configuration: Lombok generates getters and setters that return this,
 * and equals/hashCode over the key list, while createAuthentication wraps the instance in an
 * ApiKeyRequestAuthentication.
 */
package com.ixsarex.services.spi.auth.apikey;

import com.google.api.client.util.Lists;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.SecurityConfiguration;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class BaseApiKeyConfiguration implements ApiKeyConfiguration, SecurityConfiguration {
    private List<ApiKey> apiKeys = Lists.newArrayList();

    public BaseApiKeyConfiguration addApiKey(ApiKey apiKey) {
        apiKeys.add(apiKey);
        return this;
    }

    @Override
    public RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        // The monitor is not used, and the authentication holds this instance itself, not a copy
        // of its keys.
        return new ApiKeyRequestAuthentication(this);
    }
}
