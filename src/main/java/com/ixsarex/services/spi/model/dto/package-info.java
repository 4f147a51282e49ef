/**
 * Treats parameters and return values in this package as non-null by default, through Reactor's
 * annotation.
 */
@NonNullApi
package com.ixsarex.services.spi.model.dto;

import reactor.util.annotation.NonNullApi;
