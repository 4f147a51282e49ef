/**
 * Makes parameters and return values in this package non-null by default, using Reactor's
 * annotation.
 */
@NonNullApi
package com.ixsarex.services.common.service;

import reactor.util.annotation.NonNullApi;
