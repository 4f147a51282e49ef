package com.ixsarex.services.spi;

import java.util.TimeZone;

/**
 * The user on whose behalf an action runs.
 */
public interface ClientPrincipal {

    int getId();

    String getExternalId();

    String getLogin();

    String getEmail();

    String getDisplayName();

    String getUserOid();

    TimeZone getTimeZone();

    boolean isReal();
}
