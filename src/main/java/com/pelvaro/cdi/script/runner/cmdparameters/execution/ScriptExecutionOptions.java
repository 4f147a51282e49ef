/*
 * Holds the execute command's own options: the function to run and the key=value execution
 * parameters.
 */
package com.pelvaro.cdi.script.runner.cmdparameters.execution;

import com.pelvaro.console.runner.common.cmdparams.common.CommonOptions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import picocli.CommandLine.Option;

/**
 * Parameters for executing scripts
 */
@Getter
public class ScriptExecutionOptions extends CommonOptions {

    /**
     * Required, so parsing fails when --function-name or -fn is missing.
     */
    @Option(
            names = {"--function-name", "-fn"},
            description = "Name of ${COMMAND-NAME} to be executed",
            required = true)
    private String functionName;

    /**
     * A map with execution parameters provided by user in command line
     */
    @Option(
            names = "--parameter",
            description = "Execution parameters",
            paramLabel = "key=value")
    private final Map<String, Object> executionParameters = new HashMap<>();
}
