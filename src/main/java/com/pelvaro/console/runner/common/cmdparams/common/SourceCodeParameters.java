/*
 * Base for picocli commands that take a script file as the first positional argument and an
 * optional statement limit, which stays 0 when it is not given.
 */
package com.pelvaro.console.runner.common.cmdparams.common;

import com.pelvaro.console.runner.common.cmdparams.ScriptSourceCode;

import lombok.Getter;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Getter
@Command
public abstract class SourceCodeParameters {

	@Parameters(
			description = "Script to run",
			paramLabel = "SCRIPT_FILE",
			index = "0"
	)
	private ScriptSourceCode script;

	@Option(names = "--statement-limit", description = "Statement limit")
	private long statementLimit;
}
