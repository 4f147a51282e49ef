/*
 * Wraps another picocli parameter exception handler; when parsing failed because of a
 * ParameterParsingException, it rebuilds the exception so the cause's own message is what picocli
 * reports.
 */
package com.pelvaro.console.runner.common.cmdparams;

import lombok.AllArgsConstructor;

import picocli.CommandLine;

@AllArgsConstructor
public class MessageReplacingParameterExceptionHandler implements CommandLine.IParameterExceptionHandler {

	private final CommandLine.IParameterExceptionHandler delegate;

	@Override
	public int handleParseException(CommandLine.ParameterException exception, String[] args) throws Exception {

		final CommandLine.ParameterException resultingException;
		if (exception.getCause() instanceof ParameterParsingException) {
			// Keeps the command line, argument spec, value and cause, so the delegate still gets
			// the full parse context.
			resultingException = new CommandLine.ParameterException(
					exception.getCommandLine(), exception.getCause().getMessage(), exception.getCause(), exception.getArgSpec(), exception.getValue());
		} else {
			resultingException = exception;
		}

		return delegate.handleParseException(resultingException, args);
	}
}
