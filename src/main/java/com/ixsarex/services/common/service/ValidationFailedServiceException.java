/*
 * Exception for failed parameter validation that keeps each parameter id with its error text and
 * builds its message from them.
 */
package com.ixsarex.services.common.service;

import com.ixsarex.services.spi.ServiceException;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class ValidationFailedServiceException extends ServiceException {
    private final Map<String, String> parameterErrorMap;

    public ValidationFailedServiceException(Map<String, String> parameterErrorMap) {
        super(Type.PARAMETER_VALIDATION_FAILED, "Parameter validation failed");
        // An unmodifiable view of the given map, not a copy.
        this.parameterErrorMap = Collections.unmodifiableMap(parameterErrorMap);
    }

    public Map<String, String> getParameterErrorMap() {
        return parameterErrorMap;
    }

    @Override
    public String getMessage() {
        // Replaces the fixed message passed to super. For example, entries a=x and b=y give "a :
        // x, " followed by a newline and "b : y", and an empty map gives an empty string.
        return parameterErrorMap.entrySet().stream().map(entry -> entry.getKey() + " : " + entry.getValue()).collect(Collectors.joining(", \n"));
    }
}
