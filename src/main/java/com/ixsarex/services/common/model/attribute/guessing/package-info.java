/**
 * Declares parameters and return values in this package non-null unless annotated otherwise.
 */
@NonNullApi
package com.ixsarex.services.common.model.attribute.guessing;

import reactor.util.annotation.NonNullApi;
