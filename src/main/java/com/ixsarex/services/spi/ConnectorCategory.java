/*
 * Connector category; WEB_SERVICES is its only constant.
 */
package com.ixsarex.services.spi;

public enum ConnectorCategory {
    WEB_SERVICES
}
