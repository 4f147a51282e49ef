/*
 * Defines the unchecked exception that services throw, tagged with a category. The category is
 * GENERAL unless a caller picks one through the type-taking constructor.
 */
package com.ixsarex.services.spi;

/**
 * Unchecked exception of a service.
 */
public class ServiceException extends RuntimeException {

    public enum Type {
        GENERAL,
        PARAMETER_VALIDATION_FAILED,
        RESPONSE_ERROR
    }

    private final Type type;

    public ServiceException(String message) {
        super(message);
        this.type = Type.GENERAL;
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
        this.type = Type.GENERAL;
    }

    public ServiceException(Throwable cause) {
        super(cause);
        this.type = Type.GENERAL;
    }

    /**
     * This is the only constructor that sets a type other than GENERAL. None of the constructors
     * takes both a type and a cause.
     */
    public ServiceException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
