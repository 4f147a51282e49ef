@NonNullApi
package com.ixsarex.services.spi.model;

import reactor.util.annotation.NonNullApi;
