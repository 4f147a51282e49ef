@NonNullApi
package com.ixsarex.services.spi.simple;

import reactor.util.annotation.NonNullApi;
