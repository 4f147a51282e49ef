/*
 * Turns script-running and parameter-parsing failures from a picocli command into a message on the
 * error stream and exit code 2. Any other exception goes to the wrapped handler unchanged.
 */
package com.pelvaro.console.runner.common;

import com.pelvaro.console.runner.common.cmdparams.ParameterParsingException;
import com.pelvaro.microapps.script.execution.ScriptParsingException;

import lombok.RequiredArgsConstructor;

import picocli.CommandLine;

@RequiredArgsConstructor
public class ScriptExecutionExceptionHandler implements CommandLine.IExecutionExceptionHandler {

    private final CommandLine.IExecutionExceptionHandler delegate;

    @Override
    public int handleExecutionException(Exception exception, CommandLine commandLine, CommandLine.ParseResult parseResult) throws Exception {
        if (exception instanceof ScriptRunningException || exception instanceof ParameterParsingException) {
            commandLine.getErr().println(exception.getMessage());
            // A script parsing failure also prints the stack trace of the parse error's own cause
            // to the same error stream.
            if (exception.getCause() instanceof ScriptParsingException) {
                exception.getCause().getCause().printStackTrace(commandLine.getErr());
            }
            return 2;
        } else {
            return delegate.handleExecutionException(exception, commandLine, parseResult);
        }
    }
}
