/*
 * Implements the execution subcommand, alias exec. Picocli fills its mixed-in parameters from the
 * arguments, and call merges the configuration file's execution parameters into the command-line
 * ones before handing everything to ScriptExecutionRunner.
 */
package com.pelvaro.cdi.script.runner.cmdparameters.execution;

import com.pelvaro.cdi.script.runner.ScriptExecutionRunner;
import com.pelvaro.cdi.script.runner.cmdparameters.RunnerCommonParameters;
import com.pelvaro.console.runner.common.cmdparams.CliConstants;

import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Description for executing scripts for integration
 * without UI will serve as a sub-command
 */
@CommandLine.Command(
        name = "execution",
        description = "Execute scripts intended for Integration Platform",
        mixinStandardHelpOptions = true,
        version = CliConstants.CLI_VERSION,
        sortOptions = false,
        aliases = "exec")
public class ExecutionCommand implements Callable<Integer> {

    /**
     * The mixin adds every option of ScriptExecutionParameters to this command.
     */
    @CommandLine.Mixin
    private ScriptExecutionParameters executionParameters;

    @CommandLine.Spec
    private CommandLine.Model.CommandSpec spec;


    @Override
    public Integer call() {
        // The merge has to run before runExecution so that the configuration values are visible to
        // the runner.
        mergeParameters(executionParameters);
        ScriptExecutionRunner.runExecution(executionParameters);
        return 0;
    }

    /**
     * putIfAbsent lets command-line values win. For example, config {a:1, b:2} with --parameter
     * a=5 gives a=5 and b=2. A null configuration is skipped.
     */
    private static void mergeParameters(RunnerCommonParameters parameters) {
        Optional.ofNullable(parameters.getConsoleScriptConfiguration())
                .ifPresent((conf) -> conf.getExecutionParametersValues()
                        .forEach((key, value) -> parameters.getCommandOptions().getExecutionParameters().putIfAbsent(key, value)));
    }
}
