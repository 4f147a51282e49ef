/**
 * Makes non-null the default for parameters and return values in this package.
 */
@NonNullApi
package com.ixsarex.services.common.model.custom;

import reactor.util.annotation.NonNullApi;
