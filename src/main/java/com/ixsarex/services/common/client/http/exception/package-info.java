/**
 * Declares parameters and return values in this package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.client.http.exception;

import reactor.util.annotation.NonNullApi;
