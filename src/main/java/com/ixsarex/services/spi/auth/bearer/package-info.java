/**
 * Makes parameters and return values in the Bearer authentication package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.auth.bearer;

import reactor.util.annotation.NonNullApi;
