@NonNullApi
package com.ixsarex.services.common.client.http;

import reactor.util.annotation.NonNullApi;
