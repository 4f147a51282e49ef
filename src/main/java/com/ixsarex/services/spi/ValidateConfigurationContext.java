/*
 * Carries the configuration values being validated, plus an optional on-premise proxy setting.
 */
package com.ixsarex.services.spi;

import java.util.Map;

import javax.annotation.Nullable;

public interface ValidateConfigurationContext {

    Map<String, Object> configuration();

    @Nullable
    OnPremProxyConfiguration onPremProxyConfiguration();
}
