/**
 * Treats parameters and return values in this package as non-null unless marked Nullable.
 */
@NonNullApi
package com.ixsarex.services.spi.model.impl;

import reactor.util.annotation.NonNullApi;
