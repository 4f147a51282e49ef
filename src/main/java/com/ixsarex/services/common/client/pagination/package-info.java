/**
 * Makes parameters and return values in this pagination package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.client.pagination;

import reactor.util.annotation.NonNullApi;
