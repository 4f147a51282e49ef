package com.ixsarex.services.common.client.jersey;

/**
 * Predefined custom priorities to be used for JAX-RS filters and interceptors.
 * <p>
 * A lower number means a higher precedence for the call, i.e. filters/interceptors with a lower
 * priority number are called first.
 */
public class CustomPriorities {
    /**
     * use it for highest possible priority
     */
    public static final int HIGHEST = 0;
    /**
     * use it as early as possible for the Response to enforce buffer limits
     */
    public static final int RESPONSE_SIZE_LIMIT = 5500;
    /**
     * use it for logging and monitoring of requests and responses
     */
    public static final int LOGGING = 6000;
    /**
     * use it to evaluate Secrets within the Query Parameters / Plain Request Body / Response
     */
    public static final int SECRETS_EVALUATION = 7000;
    /**
     * use it for lowest possible priority
     */
    public static final int LOWEST = Integer.MAX_VALUE;

    /**
     * Holds only constants. Reader interceptors run in ascending priority, so the size limit wraps
     * the stream before body logging buffers it.
     */
    private CustomPriorities() {
        // static class
    }
}
