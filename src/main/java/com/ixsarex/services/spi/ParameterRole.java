/*
 * Role of a configuration parameter; DEFAULT is its only constant.
 */
package com.ixsarex.services.spi;

public enum ParameterRole {
    DEFAULT
}
