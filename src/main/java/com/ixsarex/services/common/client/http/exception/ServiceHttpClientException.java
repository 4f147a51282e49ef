/*
 * Turns an error HTTP response into a RESPONSE_ERROR exception that records the status code and a
 * readable message. The constructor derives the message once: the reason phrase for a zero-length
 * body, a note when the body could not be read, or the body passed through an optional
 * deserializer, with unchanged HTML bodies dropped. The prefix is stored apart and joined only in
 * getMessage, so toString reports the unprefixed text.
 */
package com.ixsarex.services.common.client.http.exception;

import com.ixsarex.services.common.client.http.ResponseDetail;
import com.ixsarex.services.common.client.http.error.DefaultHttpErrorHandler;
import com.ixsarex.services.spi.ServiceException;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHttpClientException extends ServiceException {
    private static final Logger logger = LoggerFactory.getLogger(DefaultHttpErrorHandler.class);
    private static final String DEFAULT_ERROR_MESSAGE = "An unknown error response received from server.";

    @Nullable
    private final String messagePrefix;
    private final int status;

    public ServiceHttpClientException(Response response,
            @Nullable BiFunction<String, Response, String> customErrorBodyDeserializer,
            @Nullable String messagePrefix) {
        // Formatting with an empty prefix here means a null or blank built message is handed to
        // the base class as the default error text.
        super(Type.RESPONSE_ERROR,
                formatErrorMessage(buildErrorMessage(response, customErrorBodyDeserializer))
        );
        this.messagePrefix = messagePrefix;
        this.status = response.getStatus();
    }

    private static String formatErrorMessage(@Nullable String message) {
        return formatErrorMessage(message, "");
    }

    /**
     * For message "Not found" and prefix "Orders" the result is "Orders. Not found."; with a blank
     * message but a prefix it is "Orders. " with nothing after the space; with both blank it is
     * the default text.
     */
    private static String formatErrorMessage(@Nullable String message, @Nullable String messagePrefix) {
        var errorMessage = StringUtils.isBlank(message) ? "" : StringUtils.appendIfMissing(message, ".");
        if (StringUtils.isBlank(messagePrefix) && StringUtils.isBlank(errorMessage)) {
            return DEFAULT_ERROR_MESSAGE;
        }

        if (StringUtils.isBlank(messagePrefix)) {
            return errorMessage;
        }

        return String.format("%s %s", StringUtils.appendIfMissing(messagePrefix, "."), errorMessage);
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    private static String buildErrorMessage(Response response, @Nullable BiFunction<String, Response, String> customErrorBodyDeserializer) {
        var responseDetail = new ResponseDetail(response);
        if (logger.isDebugEnabled()) {
            logger.debug("{}", responseDetail);
        }

        // JAX-RS reports -1 for an unknown length, so only an explicit zero length uses the reason
        // phrase; without a reason phrase, a 404 gives an empty string.
        if (response.getLength() == 0) {
            return Optional.of(response).map(Response::getStatusInfo).map(Response.StatusType::getReasonPhrase)
                    .orElse(response.getStatus() == 404 ? "" : DEFAULT_ERROR_MESSAGE);
        }

        if (responseDetail.getContentsReadingError() != null) {
            return String.format("Failed to read error response body. %s",
                    responseDetail.getContentsReadingError().getMessage());
        }

        var rawBody = responseDetail.getContents();
        var errorMessage = rawBody;
        // A deserializer that throws is logged at debug level and the raw body is kept as the
        // message.
        if (customErrorBodyDeserializer != null) {
            try {
                errorMessage = customErrorBodyDeserializer.apply(rawBody, response);
            } catch (Exception exception) {
                logger.debug("Could not deserialize the error response body.", exception);
            }
        }

        // An HTML body left unchanged yields null, which the constructor's formatting turns into
        // the default message instead of page markup.
        return Objects.equals(rawBody, errorMessage) && MediaType.TEXT_HTML_TYPE.isCompatible(response.getMediaType())
                ? null : errorMessage;
    }

    @Override
    public String getMessage() {
        // The prefix is applied on each call, after the base message is reformatted.
        return formatErrorMessage(super.getMessage(), messagePrefix);
    }

    @Override
    public String toString() {
        return  new ToStringBuilder(this)
                .append("type", getType())
                .append("message", super.getMessage())
                .append("status", status)
                .toString();
    }

}
