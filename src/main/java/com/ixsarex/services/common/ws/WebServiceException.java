/*
 * Reports a failed SOAP call or result check as a ServiceException, built from a cause or from a
 * message.
 */
package com.ixsarex.services.common.ws;

import com.ixsarex.services.spi.ServiceException;

public class WebServiceException extends ServiceException {

    public WebServiceException(Throwable cause) {
        super(cause);
    }

    public WebServiceException(String message) {
        super(message);
    }

}
