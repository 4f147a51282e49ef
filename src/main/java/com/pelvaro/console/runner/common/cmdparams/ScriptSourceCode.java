/*
 * Turns a script location into its absolute path and full file text. A missing, unreadable or
 * blank file fails with ParameterParsingException, whose message is written for the command line.
 */
package com.pelvaro.console.runner.common.cmdparams;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
@AllArgsConstructor
public class ScriptSourceCode {

	private final String sourceCode;
	private final Path scriptPath;


	public static ScriptSourceCode from(String scriptLocation) {
		Path scriptPath;
		String scriptSourceCode;

		try {
			 // A relative location resolves against the current working directory, and the
			 // absolute result is what gets stored.
			 scriptPath = Paths.get(scriptLocation).toAbsolutePath();
			 scriptSourceCode = Files.readString(scriptPath);

		} catch (NoSuchFileException e) {
			// This catch must stay before the IOException one, because NoSuchFileException is its
			// subclass.
			throw new ParameterParsingException(String.format("File '%s' not found", scriptLocation));
		}catch (IOException e) {
			throw new ParameterParsingException(String.format("Error when getting source code for script file '%s', error message: '%s'", scriptLocation, e.getMessage()));
		}

		// Whitespace-only content counts as empty, so a file holding only newlines is rejected.
		if (StringUtils.isBlank(scriptSourceCode)) {
			throw new ParameterParsingException("Script cannot be empty");
		}

		return new ScriptSourceCode(scriptSourceCode, scriptPath);
	}

}
