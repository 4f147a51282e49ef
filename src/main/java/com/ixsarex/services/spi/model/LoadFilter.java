/*
 * A titled filter string, used as a predefined load filter.
 */
package com.ixsarex.services.spi.model;

public interface LoadFilter {

    String title();
    String filter();
}
