/**
 * Makes parameters and return values in the Basic authentication package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.auth.basic;

import reactor.util.annotation.NonNullApi;
