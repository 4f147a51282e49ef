/**
 * Reactor's NonNullApi makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.client.retry;

import reactor.util.annotation.NonNullApi;
