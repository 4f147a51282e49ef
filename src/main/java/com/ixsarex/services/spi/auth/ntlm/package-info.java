/**
 * Makes parameters and return values in the NTLM package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.auth.ntlm;

import reactor.util.annotation.NonNullApi;
