/**
 * Makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.spi.update.impl;

import reactor.util.annotation.NonNullApi;
