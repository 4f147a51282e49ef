/**
 * Contains useful utility methods not available in external libs.
 */
@NonNullApi
package com.ixsarex.services.common.utils;

import reactor.util.annotation.NonNullApi;
