/*
 * Loading modes an entity can declare; Entity defaults to PULL.
 */
package com.ixsarex.services.spi.model;

public enum EntityLoadingType {

    PULL,
    PUSH,
    ALL
}
