/**
 * Makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package com.ixsarex.services.common.model.staticlist;

import reactor.util.annotation.NonNullApi;
