/**
 * Makes non-null the default for this package's parameters and returns.
 */
@NonNullApi
package com.ixsarex.services.common;

import reactor.util.annotation.NonNullApi;
