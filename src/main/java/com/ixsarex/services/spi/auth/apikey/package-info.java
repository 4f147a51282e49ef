/**
 * Makes parameters and return values in the API key package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.auth.apikey;

import reactor.util.annotation.NonNullApi;
