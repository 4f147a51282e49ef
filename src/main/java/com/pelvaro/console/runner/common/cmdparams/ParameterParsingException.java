package com.pelvaro.console.runner.common.cmdparams;

/**
 * Invalid command-line parameter or configuration; its message is shown to the user.
 */
public class ParameterParsingException extends RuntimeException {

    /**
     * Fixed, so serialised instances stay compatible across builds of the runner.
     */
    private static final long serialVersionUID = -3312471508934725576L;

    public ParameterParsingException(final String message) {
        super(message);
    }

    public ParameterParsingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
