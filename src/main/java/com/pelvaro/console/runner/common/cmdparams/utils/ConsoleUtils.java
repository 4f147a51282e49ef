/*
 * Reads lines from standard input until it gets a blank line or end of input. It returns them
 * joined with the platform line separator as an in-memory stream.
 */
package com.pelvaro.console.runner.common.cmdparams.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringJoiner;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleUtils {

	public static InputStream readMultilineInput() {
		final StringJoiner sj = new StringJoiner(System.lineSeparator());

		// Closing the reader also closes System.in, so standard input cannot be read again
		// afterwards.
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
			String nextLine;
			while (StringUtils.isNotBlank(nextLine = reader.readLine())) {
				sj.add(nextLine);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		// getBytes encodes with the platform default charset.
		return new ByteArrayInputStream(sj.toString().getBytes());
	}
}
