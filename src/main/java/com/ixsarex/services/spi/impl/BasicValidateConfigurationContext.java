/*
 * Holds the configuration map and on-prem proxy settings given to a configuration check, and
 * returns them as given with no copy or null check.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.OnPremProxyConfiguration;
import com.ixsarex.services.spi.ValidateConfigurationContext;

import java.util.Map;

public class BasicValidateConfigurationContext implements ValidateConfigurationContext {

  private Map<String, Object> configuration;
  private OnPremProxyConfiguration onPremProxyConfiguration;

  /**
   * Either argument may be null, in which case its getter returns null.
   */
  public BasicValidateConfigurationContext(
      Map<String, Object> configuration,
      OnPremProxyConfiguration onPremProxyConfiguration) {

    this.configuration = configuration;
    this.onPremProxyConfiguration = onPremProxyConfiguration;
  }

  @Override
  public Map<String, Object> configuration() {
    return configuration;
  }

  @Override
  public OnPremProxyConfiguration onPremProxyConfiguration() {
    return onPremProxyConfiguration;
  }
}
