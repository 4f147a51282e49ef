/**
 * Makes parameters and return values in this rate-limit package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.client.ratelimit;

import reactor.util.annotation.NonNullApi;
