/*
 * Logs each SOAP message and fault at debug level, tagged Inbound or Outbound, with the configured
 * password masked. The message is serialized to UTF-8 text, and every occurrence of the password,
 * both raw and XML-escaped, is replaced with a mask. The handler returns true in every case, so
 * the chain is never stopped, and it declares no headers.
 */
package com.ixsarex.services.common.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Logs inbound and outbound SOAP envelopes (debug) and faults, with the password masked.
 */
public class WsLoggingHandler implements SOAPHandler<SOAPMessageContext> {
    private static final String MASK = "******";

    private final Logger logger;
    private final String password;

    public WsLoggingHandler(Logger logger, String password) {
        this.logger = logger;
        this.password = password;
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // The check skips serializing the whole envelope when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("{} SOAP message:\n{}", direction(context), messageToString(context));
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        if (logger.isDebugEnabled()) {
            logger.debug("{} SOAP fault:\n{}", direction(context), messageToString(context));
        }
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // nothing to release
    }

    private String direction(SOAPMessageContext context) {
        return Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) ? "Outbound" : "Inbound";
    }

    /**
     * Suppresses the warning for StringEscapeUtils, which is deprecated in commons-lang3.
     */
    @SuppressWarnings("deprecation")
    private String messageToString(SOAPMessageContext context) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            context.getMessage().writeTo(out);
            String message = out.toString(StandardCharsets.UTF_8);
            // Skipped when the password is null or empty. The escaped form is also replaced
            // because a password such as "a<b" appears as "a&lt;b" in the serialized XML.
            if (StringUtils.isNotEmpty(password)) {
                message = StringUtils.replace(message, password, MASK);
                message = StringUtils.replace(message, StringEscapeUtils.escapeXml10(password), MASK);
            }
            return message;
        } catch (SOAPException | IOException e) {
            // A failure to read the message yields an explanatory string instead of an exception,
            // so logging does not break the exchange.
            return "Unable to read SOAP message: " + e.getMessage();
        }
    }
}
