@NonNullApi
package com.ixsarex.services.common.ws;

import reactor.util.annotation.NonNullApi;
