@NonNullApi
package com.ixsarex.services.common.client.apache;

import reactor.util.annotation.NonNullApi;
