/*
 * Holds the command-line tool's version string in a class that cannot be instantiated.
 */
package com.pelvaro.console.runner.common.cmdparams;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CliConstants {

	public static final String CLI_VERSION = "0.2";

}
