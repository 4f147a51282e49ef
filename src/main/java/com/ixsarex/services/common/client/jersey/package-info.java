/**
 * Marks parameters and return values in this package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.client.jersey;

import reactor.util.annotation.NonNullApi;
