/**
 * Makes parameters and return values in this package non-null by default, through Reactor's
 * NonNullApi.
 */
@NonNullApi
package com.ixsarex.services.common.model;

import reactor.util.annotation.NonNullApi;
