@NonNullApi
package com.ixsarex.services.spi.data;

import reactor.util.annotation.NonNullApi;
