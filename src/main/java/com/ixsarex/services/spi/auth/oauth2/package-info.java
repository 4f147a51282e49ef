@NonNullApi
package com.ixsarex.services.spi.auth.oauth2;

import reactor.util.annotation.NonNullApi;
