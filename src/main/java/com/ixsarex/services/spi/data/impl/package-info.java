@NonNullApi
package com.ixsarex.services.spi.data.impl;

import reactor.util.annotation.NonNullApi;
