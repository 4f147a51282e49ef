/**
 * Reactor's NonNullApi treats parameters and return values in this package as non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.annotation;

import reactor.util.annotation.NonNullApi;
