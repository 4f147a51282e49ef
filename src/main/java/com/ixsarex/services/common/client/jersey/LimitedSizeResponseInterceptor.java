/*
 * Caps how many response bytes the entity readers later in the chain may consume. It also reports
 * the number of bytes actually read to a service monitor carried in the request properties, when
 * one is present.
 */
package com.ixsarex.services.common.client.jersey;

import com.ixsarex.services.common.monitor.HttpResponseSizeEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

@Priority(CustomPriorities.RESPONSE_SIZE_LIMIT)
public class LimitedSizeResponseInterceptor implements ReaderInterceptor {

    private long limit;

    public LimitedSizeResponseInterceptor(long limit) {
        this.limit = limit;
    }

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        // the service monitor is passed along as a request property ending with "service_monitor"
        Optional<ServiceMonitor> serviceMonitor = context.getPropertyNames().stream()
                .filter(name -> name.endsWith("service_monitor"))
                .filter(name -> context.getProperty(name) instanceof ServiceMonitor)
                .map(name -> (ServiceMonitor) context.getProperty(name))
                .findFirst();

        // A limit of zero or less fails here with IllegalArgumentException; otherwise a read that
        // pushes the count past the limit throws ProcessingException from inside proceed().
        LimitedSizeInputStream limitedSizeInputStream = new LimitedSizeInputStream(context.getInputStream(), limit);
        try {
            context.setInputStream(limitedSizeInputStream);
            return context.proceed();
        } finally {
            // Runs in finally so the size is recorded even when reading fails or the limit is
            // exceeded; the instanceof check above skips a null monitor stored under that
            // property.
            serviceMonitor.ifPresent(monitor -> {
                monitor.addEntry(new HttpResponseSizeEntry().setResponseSize(limitedSizeInputStream.getReadPos()));
            });
        }
    }
}
